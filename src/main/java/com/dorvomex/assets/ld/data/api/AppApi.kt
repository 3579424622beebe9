/*
 * Declares the single unauthenticated call, a GET on api/app/version with the platform as a query
 * parameter.
 */
package com.dorvomex.assets.ld.data.api

import com.dorvomex.assets.ld.data.api.model.AppVersionResponse
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * 应用版本接口，不需要登录。
 */
interface AppApi {
    @GET("api/app/version")
    suspend fun getLatestVersion(@Query("platform") platform: String): AppVersionResponse
}
