/*
 * Sync request body: an optional last-sync timestamp plus the data payload.
 */
package com.dorvomex.assets.ld.data.api.model

import kotlinx.serialization.Serializable

@Serializable
data class SyncRequest(
    val lastSyncAt: String? = null,
    val data: SyncData,
)
