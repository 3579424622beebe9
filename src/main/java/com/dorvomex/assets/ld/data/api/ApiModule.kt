/*
 * Builds Retrofit clients for each server API against baseUrl, decoding JSON with
 * kotlinx.serialization. The auth, assets and sync APIs get a client whose interceptor reads the
 * stored token on each request from the one shared TokenManager; AppApi uses a plain client with
 * no header.
 */
package com.dorvomex.assets.ld.data.api

import android.content.Context
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

/**
 * 网络模块
 *
 * 提供各个 API 的 Retrofit 实例和共享的 TokenManager。
 * 需要登录的接口通过拦截器带上 `Authorization: Bearer <token>`；AppApi 不需要登录。
 */
object ApiModule {

    /**
     * 服务器地址（以 / 结尾，接口路径都是相对路径）。
     * 默认是应用的服务器；测试和本地启动把它指向 127.0.0.1 上的替代服务器。
     */
    @Volatile
    var baseUrl: String = "https://app.example/"

    /**
     * Unknown server fields are skipped instead of failing the decode, and properties with
     * defaults are still written into request bodies.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        encodeDefaults = true
    }

    private var tokenManager: TokenManager? = null

    /**
     * 整个进程共用一个 TokenManager，登录、登出和各仓库读到的是同一份令牌。
     */
    @Synchronized
    fun getTokenManager(context: Context): TokenManager {
        return tokenManager ?: TokenManager(context.applicationContext).also { tokenManager = it }
    }

    /**
     * baseUrl is read when each API is created, so a change applies only to APIs created after it.
     */
    private fun retrofit(client: OkHttpClient): Retrofit = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(client)
        .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
        .build()

    private fun authorizedRetrofit(context: Context): Retrofit {
        // Every call builds a new OkHttpClient and Retrofit; only the TokenManager is shared
        // between them.
        val tokens = getTokenManager(context)
        val client = OkHttpClient.Builder()
            .addInterceptor { chain ->
                // 拦截器运行在 OkHttp 的线程上，这里同步读取一次令牌
                val token = runBlocking { tokens.getTokenSync() }
                // With no stored token the header is left out and the request goes out
                // unauthenticated.
                val request = chain.request().newBuilder().apply {
                    if (token != null) header("Authorization", "Bearer $token")
                }.build()
                chain.proceed(request)
            }
            .build()
        return retrofit(client)
    }

    fun createAuthApi(context: Context): AuthApi = authorizedRetrofit(context).create(AuthApi::class.java)

    fun createAssetsApi(context: Context): AssetsApi = authorizedRetrofit(context).create(AssetsApi::class.java)

    fun createSyncApi(context: Context): SyncApi = authorizedRetrofit(context).create(SyncApi::class.java)

    fun createAppApi(): AppApi = retrofit(OkHttpClient()).create(AppApi::class.java)
}
