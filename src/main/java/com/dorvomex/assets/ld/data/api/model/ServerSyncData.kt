package com.dorvomex.assets.ld.data.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * 同步数据
 */
@Serializable
data class ServerSyncData(
    val assets: List<ServerAsset> = emptyList(),
    val categories: List<ServerCategory> = emptyList(),
    @SerialName("wishlist_items")
    val wishlistItems: List<ServerWishlistItem> = emptyList(),
    @SerialName("extra_costs")
    val extraCosts: List<ServerExtraCost> = emptyList(),
    @SerialName("deleted_ids")
    val deletedIds: ServerDeletedIds = ServerDeletedIds()
)
