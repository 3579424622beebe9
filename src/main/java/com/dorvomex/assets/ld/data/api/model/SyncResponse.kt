package com.dorvomex.assets.ld.data.api.model

import kotlinx.serialization.Serializable

/**
 * 同步响应
 */
@Serializable
data class SyncResponse(
    val success: Boolean,
    val lastSyncAt: String? = null,
    val data: ServerSyncData? = null,
    val message: String? = null,
)
