/*
 * Serializable payload for one extra cost keyed by localId; costDate and note default to null when
 * omitted.
 */
package com.dorvomex.assets.ld.data.api.model

import kotlinx.serialization.Serializable

@Serializable
data class ExtraCostUpsertRequest(
    val localId: String,
    val name: String,
    val amount: Double,
    val costDate: String? = null,
    val note: String? = null,
    val updatedAt: String
)
