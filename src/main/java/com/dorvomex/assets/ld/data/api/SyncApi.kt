/*
 * Declares one Retrofit call that posts a SyncRequest to the incremental sync endpoint and returns
 * its SyncResponse.
 */
package com.dorvomex.assets.ld.data.api

import com.dorvomex.assets.ld.data.api.model.SyncRequest
import com.dorvomex.assets.ld.data.api.model.SyncResponse
import retrofit2.http.Body
import retrofit2.http.POST

interface SyncApi {
    @POST("api/sync/incremental")
    suspend fun sync(@Body request: SyncRequest): SyncResponse
}
