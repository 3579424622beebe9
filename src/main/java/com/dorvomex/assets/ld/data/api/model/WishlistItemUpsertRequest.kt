/*
 * Holds one wishlist item, with dates kept as strings, as a serializable create-or-update request.
 */
package com.dorvomex.assets.ld.data.api.model

import kotlinx.serialization.Serializable

/**
 * Decoding requires localId, name, price and updatedAt; the other properties take their defaults
 * when absent.
 */
@Serializable
data class WishlistItemUpsertRequest(
    val localId: String,
    val name: String,
    val price: Double,
    val imageName: String? = null,
    val notes: String? = null,
    val link: String? = null,
    val addedDate: String? = null,
    val isAchieved: Boolean = false,
    val achievedDate: String? = null,
    val cloudRecordId: String? = null,
    val updatedAt: String
)
