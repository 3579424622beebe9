/*
 * Holds one named cost amount tied to an asset id, as a kotlinx.serialization payload.
 */
package com.dorvomex.assets.ld.data.api.model

import kotlinx.serialization.Serializable

/**
 * When decoding, costDate and note fall back to null if the input omits them.
 */
@Serializable
data class ExtraCostSyncDto(
    val localId: String,
    val updatedAt: String,
    val assetId: String,
    val name: String,
    val amount: Double,
    val costDate: String? = null,
    val note: String? = null,
)
