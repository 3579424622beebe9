package com.dorvomex.assets.ld

import android.content.Context
import com.dorvomex.assets.ld.data.AppDatabaseModule
import com.dorvomex.assets.ld.data.PrivacyManager
import com.dorvomex.assets.ld.data.api.ApiModule
import com.dorvomex.assets.ld.data.api.model.RegisterRequest
import com.dorvomex.assets.ld.data.api.model.SendCodeRequest
import com.dorvomex.assets.ld.data.model.Asset
import com.dorvomex.assets.ld.stubs.BackendReplacement
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import java.util.concurrent.atomic.AtomicInteger

/**
 * The backend replacement, started once per JVM on 127.0.0.1, with the app's ApiModule pointed at it.
 * Each test signs in as a fresh user, so tests don't see each other's rows on the server.
 */
object TestBackend {
    val server: BackendReplacement by lazy {
        BackendReplacement().start().also { ApiModule.baseUrl = it.baseUrl }
    }

    private val users = AtomicInteger()

    fun newEmail(): String = "user${users.incrementAndGet()}.${System.nanoTime()}@test.example"

    /**
     * Registers a fresh user through the app's AuthApi and stores its token and user as a login would. Room is one
     * database for the whole run, so it is emptied first: rows an earlier test's sync left there would otherwise go
     * up to this user on its start-up sync.
     */
    fun signIn(context: Context): String = runBlocking {
        server // started first, so ApiModule points at it before any API is built
        withContext(Dispatchers.IO) { AppDatabaseModule.getDatabase(context).clearAllTables() }
        val api = ApiModule.createAuthApi(context)
        val email = newEmail()
        api.sendCode(SendCodeRequest(email = email))
        val response = api.register(RegisterRequest(email = email, emailCode = server.lastCode(email)!!, password = PASSWORD))
        val tokens = ApiModule.getTokenManager(context)
        tokens.saveToken(response.token!!)
        tokens.saveUser(response.user)
        PrivacyManager.getInstance(context).setPrivacyAgreed(true)
        email
    }

    fun signOut(context: Context) = runBlocking {
        val tokens = ApiModule.getTokenManager(context)
        tokens.clearToken()
        tokens.saveUser(null)
    }

    /** Polls until the condition holds (the repositories talk to the server on their own coroutines). */
    fun waitUntil(timeoutMs: Long = 10_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
            org.robolectric.shadows.ShadowLooper.idleMainLooper()
            Thread.sleep(50)
        }
    }

    /** The remote repositories are process-wide singletons: dropping them gives the next user empty caches. */
    fun dropRemoteRepositories() {
        for (name in listOf("remoteAssetsRepository", "remoteCategoryRepository")) {
            AppDatabaseModule::class.java.getDeclaredField(name).apply { isAccessible = true }.set(AppDatabaseModule, null)
        }
    }

    /**
     * Adds assets through the app's repository one after another. Each insert returns once its upload and the refresh
     * after it are done, so no refresh that read the server list before the next upload is still running.
     */
    fun insertAssets(context: Context, vararg assets: Asset) = runBlocking {
        val repository = AppDatabaseModule.getAssetsRepository(context)
        for (asset in assets) repository.insertAsset(asset)
    }

    const val PASSWORD = "secret1"
}
