/*
 * Holds one wishlist entry in serialized form. Decoding fails unless name, price, is_achieved and
 * updated_at are present; the other fields default to null.
 */
package com.dorvomex.assets.ld.data.api.model

import kotlinx.serialization.Serializable

/**
 * Serialized keys equal the snake_case property names, and is_achieved is read as an Int, not a
 * Boolean.
 */
@Serializable
data class ServerWishlistItem(
    val id: Int? = null,
    val name: String,
    val price: String,
    val image_name: String? = null,
    val notes: String? = null,
    val link: String? = null,
    val added_date: String? = null,
    val is_achieved: Int,
    val achieved_date: String? = null,
    val cloud_record_id: String? = null,
    val local_id: String? = null,
    val updated_at: String
)
