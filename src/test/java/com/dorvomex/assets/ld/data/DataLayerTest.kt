/*
 * Robolectric tests that drive the app's repositories, AuthViewModel and UpdateRepository against
 * TestBackend's server, then inspect that server's rows. Most tests begin with TestBackend.signIn,
 * which empties Room and registers a fresh email, so they see no rows left by other tests. Server
 * rows are matched to local objects by local_id through serverField. Some writes sync on the
 * repositories' own coroutines, so those checks poll with waitUntil. Others are checked right
 * after the suspend call, which these tests expect to return only once the server has the change.
 */
package com.dorvomex.assets.ld.data

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.dorvomex.assets.ld.TestBackend
import com.dorvomex.assets.ld.TestBackend.waitUntil
import com.dorvomex.assets.ld.data.api.ApiModule
import com.dorvomex.assets.ld.data.model.Asset
import com.dorvomex.assets.ld.data.model.Category
import com.dorvomex.assets.ld.data.model.ExtraCost
import com.dorvomex.assets.ld.data.model.WishlistItem
import com.dorvomex.assets.ld.data.repository.DataIntegrityChecker
import com.dorvomex.assets.ld.data.repository.RemoteAssetsRepository
import com.dorvomex.assets.ld.data.repository.RemoteCategoryRepository
import com.dorvomex.assets.ld.data.repository.RemoteWishlistRepository
import com.dorvomex.assets.ld.data.repository.UpdateRepository
import com.dorvomex.assets.ld.ui.viewmodel.AuthViewModel
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.datetime.Clock
import kotlinx.datetime.LocalDate
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.UUID
import kotlin.time.Duration.Companion.days

/** The data layer through the app's own classes against the backend replacement. */
@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * A getter, so the first read starts the server lazily. The bare server statements in tests
     * rely on this to point ApiModule at it before any API is built.
     */
    private val server get() = TestBackend.server

    /**
     * A fresh id and localId on each call keep assets made in one test from matching each other's
     * server rows.
     */
    private fun newAsset(name: String, price: Double) = Clock.System.now().let { now ->
        Asset(
            id = UUID.randomUUID().toString(), name = name, price = price, purchaseDate = LocalDate(2024, 3, 1),
            createdAt = now, updatedAt = now, iconName = "icon_01", localId = UUID.randomUUID().toString()
        )
    }

    /**
     * Returns one field, as text, from the first row whose local_id matches, or null if there is
     * no such row or field. Prices arrive formatted, for example "3000.00".
     */
    private fun serverField(rows: List<kotlinx.serialization.json.JsonObject>, localId: String, key: String) =
        rows.firstOrNull { it["local_id"]?.jsonPrimitive?.content == localId }?.get(key)?.jsonPrimitive?.content

    @Test fun registerLogoutAndLogInWithThePassword() = runBlocking {
        server
        // Clears any stored token so the view model starts logged out before it registers.
        TestBackend.signOut(app)
        val vm = AuthViewModel(app)
        val email = TestBackend.newEmail()
        assertTrue(vm.sendCode(email))
        assertTrue(vm.register(email, server.lastCode(email)!!, TestBackend.PASSWORD))
        vm.logout()
        assertNull(ApiModule.getTokenManager(app).getTokenSync())

        // Empty fields and a wrong password give different error messages; both are checked before
        // the successful login.
        assertFalse(vm.login("", ""))
        assertEquals("账号和密码不能为空", vm.error.value)
        assertFalse(vm.login(email, "wrong-password"))
        assertEquals("账号或密码输入错误", vm.error.value)
        assertTrue(vm.login(email, TestBackend.PASSWORD))
        assertEquals(email, vm.currentUser.value?.email)
        assertEquals(true, vm.isLoggedIn.value)
    }

    @Test fun assetsAndExtraCostsReachTheServer() = runBlocking {
        val email = TestBackend.signIn(app)
        val repo = AppDatabaseModule.getAssetsRepository(app) as RemoteAssetsRepository
        val a = newAsset("相机", 3000.0)
        val b = newAsset("耳机", 800.0)
        TestBackend.insertAssets(app, a, b)
        waitUntil { server.assets(email).size == 2 }
        repo.refreshAssets()
        // Filtering by localId keeps the count to the two assets this test created.
        val cached = repo.getAllAssets().first().filter { it.localId == a.localId || it.localId == b.localId }
        assertEquals(2, cached.size)
        assertTrue(cached.all { it.cloudRecordId != null })
        // A refresh keeps the app's own id, so the asset is still found by it.
        assertEquals(a.localId, repo.getAssetById(a.id)?.localId)

        repo.updateAsset(repo.getAssetById(a.id)!!.copy(price = 3500.0))
        waitUntil { serverField(server.assets(email), a.localId, "price")?.toDouble() == 3500.0 }

        // The server lists extra costs under its own record id, so the cached cloudRecordId is
        // parsed to query them.
        val assetId = repo.getAssetById(a.id)!!.cloudRecordId!!.toInt()
        val cost = ExtraCost(UUID.randomUUID().toString(), a.id, "镜头", 500.0, LocalDate(2024, 4, 1), localId = UUID.randomUUID().toString())
        repo.insertExtraCost(cost)
        assertTrue(DataIntegrityChecker.verifyDataWrittenToServer(app, extraCost = cost))
        // A refetch keeps the cost's id, so it is still deleted by it.
        repo.getExtraCostsByAssetIdSync(a.id)
        repo.deleteExtraCostById(cost.id)
        waitUntil { server.extraCosts(email, assetId).isEmpty() }
        assertFalse(DataIntegrityChecker.verifyDataWrittenToServer(app, extraCost = cost))

        repo.deleteAsset(repo.getAssetByLocalId(b.localId)!!)
        // After b is deleted, the server must hold exactly one row, a's.
        waitUntil { server.assets(email).map { it["local_id"]?.jsonPrimitive?.content } == listOf(a.localId) }
    }

    @Test fun anAssetIsOnTheServerWhenInsertReturnsAndARefusedUploadReachesTheCaller() = runBlocking {
        val email = TestBackend.signIn(app)
        val repo = AppDatabaseModule.getAssetsRepository(app)
        val a = newAsset("相机", 3000.0)
        repo.insertAsset(a)
        // No polling here: the assertion relies on insertAsset returning only after the row exists
        // on the server.
        assertEquals("相机", serverField(server.assets(email), a.localId, "name"))
        assertNotNull(repo.getAssetByLocalId(a.localId)?.cloudRecordId)
        // An expired session: the server refuses both uploads, and the caller hears of it.
        ApiModule.getTokenManager(app).saveToken("expired")
        assertThrows(Exception::class.java) { runBlocking { repo.insertAsset(newAsset("耳机", 800.0)) } }
        assertThrows(Exception::class.java) { runBlocking { repo.updateAsset(a.copy(price = 3500.0)) } }
        // The price is unchanged on the server, so the refused update wrote nothing there.
        assertEquals("3000.00", serverField(server.assets(email), a.localId, "price"))
    }

    @Test fun categoriesAndWishlistItemsReachTheServer() = runBlocking {
        val email = TestBackend.signIn(app)
        val categories = AppDatabaseModule.getCategoryRepository(app)
        val category = Category(UUID.randomUUID().toString(), "数码", "icon_02", localId = UUID.randomUUID().toString())
        categories.insertCategory(category)
        // Unlike the asset test, category and wishlist writes are checked immediately after each
        // call returns.
        assertEquals("数码", serverField(server.categories(email), category.localId!!, "name"))
        categories.updateCategory(category.copy(name = "电子"))
        assertEquals("电子", serverField(server.categories(email), category.localId!!, "name"))
        // A refresh keeps the category's id, so it is still deleted by it.
        (categories as RemoteCategoryRepository).refreshCategories()
        categories.deleteCategoryById(category.id)
        assertTrue(server.categories(email).isEmpty())

        val wishlist = AppDatabaseModule.getWishlistRepository(app)
        val item = WishlistItem(
            UUID.randomUUID().toString(), "键盘", 599.0, "icon_03", LocalDate(2024, 5, 1), Clock.System.now(),
            localId = UUID.randomUUID().toString()
        )
        wishlist.insertWishlistItem(item)
        assertEquals("键盘", serverField(server.wishlist(email), item.localId, "name"))
        // The achieved list, collected before the change, follows it.
        val achieved = async(start = CoroutineStart.UNDISPATCHED) {
            wishlist.getWishlistItemsByAchievedStatus(true).first { items -> items.any { it.localId == item.localId } }
        }
        wishlist.updateWishlistItem(item.copy(price = 499.0, isAchieved = true, updatedAt = Clock.System.now()))
        assertEquals(499.0, serverField(server.wishlist(email), item.localId, "price")!!.toDouble(), 0.0)
        // Fails after five seconds if the achieved list never includes the item.
        withTimeout(5_000) { achieved.await() }
        // A refresh keeps the item's id, so it is still deleted by it.
        (wishlist as RemoteWishlistRepository).refreshWishlistItems()
        wishlist.deleteWishlistItemById(item.id)
        assertTrue(server.wishlist(email).isEmpty())
    }

    /**
     * Passes only while the app's version name is older than 1.0.1. Setting the server to the
     * app's own version must give null, so an equal version is not an update.
     */
    @Test fun onlyAStrictlyNewerServerVersionIsAnUpdate() = runBlocking {
        server
        val repo = UpdateRepository(app)
        server.setLatestVersion("1.0.1")
        assertEquals("1.0.1", repo.checkForUpdate().getOrThrow()?.versionName)
        server.setLatestVersion(repo.getCurrentVersionName())
        assertNull(repo.checkForUpdate().getOrThrow())
    }

    @Test fun membershipStatusFollowsTheUserTheServerReturns() = runBlocking {
        val email = TestBackend.signIn(app)
        val vm = AuthViewModel(app)
        // With member false, the server keeps the user as signIn created it. Otherwise setMember
        // sets the expiry, and null means no expiry. The "none" case must run first, since these
        // steps never clear membership again: null gives permanent, 30 days ahead gives active,
        // and one day back gives expired.
        suspend fun statusAfter(expiresAt: String?, member: Boolean = true): String {
            if (member) server.setMember(email, expiresAt)
            assertTrue(vm.refreshUserInfo())
            return vm.getMembershipStatus()
        }
        assertEquals("none", statusAfter(null, member = false))
        assertEquals("permanent", statusAfter(null))
        assertEquals("active", statusAfter((Clock.System.now() + 30.days).toString()))
        assertEquals("expired", statusAfter((Clock.System.now() - 1.days).toString()))
    }
}
