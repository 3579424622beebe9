/*
 * Serializable bundle of synced assets, categories, wishlist items and extra costs, plus deleted
 * IDs, carried inside a SyncRequest.
 */
package com.dorvomex.assets.ld.data.api.model

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding tolerates any omitted field.
 */
@Serializable
data class SyncData(
    val assets: List<AssetSyncDto> = emptyList(),
    val categories: List<CategorySyncDto> = emptyList(),
    val wishlistItems: List<WishlistItemSyncDto> = emptyList(),
    val extraCosts: List<ExtraCostSyncDto> = emptyList(),
    val deletedIds: DeletedIds = DeletedIds(),
)
