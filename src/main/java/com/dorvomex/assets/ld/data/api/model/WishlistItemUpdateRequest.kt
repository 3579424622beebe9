/*
 * Serializable holder for a wishlist item's name, price, optional details and achievement state.
 */
package com.dorvomex.assets.ld.data.api.model

import kotlinx.serialization.Serializable

/**
 * Only name and price must be supplied; the other fields default to null or false.
 */
@Serializable
data class WishlistItemUpdateRequest(
    val name: String,
    val price: Double,
    val imageName: String? = null,
    val notes: String? = null,
    val link: String? = null,
    val isAchieved: Boolean = false,
    val achievedDate: String? = null
)
