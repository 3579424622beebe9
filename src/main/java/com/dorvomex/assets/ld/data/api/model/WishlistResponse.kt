/*
 * Holds the decoded wishlist reply: a success flag and a list of items, which is empty when the
 * field is absent.
 */
package com.dorvomex.assets.ld.data.api.model

import kotlinx.serialization.Serializable

@Serializable
data class WishlistResponse(
    val success: Boolean,
    val data: List<ServerWishlistItem> = emptyList()
)
