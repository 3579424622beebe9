/*
 * Holds one wishlist item as a serializable record, with dates kept as plain strings.
 */
package com.dorvomex.assets.ld.data.api.model

import kotlinx.serialization.Serializable

/**
 * When decoding, fields with defaults may be missing, but the four without defaults are required.
 */
@Serializable
data class WishlistItemSyncDto(
    val localId: String,
    val updatedAt: String,
    val name: String,
    val price: Double,
    val imageName: String? = null,
    val notes: String? = null,
    val link: String? = null,
    val addedDate: String? = null,
    val isAchieved: Boolean = false,
    val achievedDate: String? = null,
    val cloudRecordId: String? = null
)
