package com.dorvomex.assets.ld.data.model

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/**
 * Serializable record of one deletion: the asset's localId plus when it was deleted.
 */
@Serializable
data class DeletedAsset(
    val localId: String,
    val deletedAt: Instant
)
