/*
 * Holds the decoded reply to a wishlist upsert: a success flag, plus an id that stays null when
 * the field is absent.
 */
package com.dorvomex.assets.ld.data.api.model

import kotlinx.serialization.Serializable

@Serializable
data class WishlistItemUpsertResponse(
    val success: Boolean,
    val id: Int? = null
)
