/*
 * Declares the wishlist data contract that WishlistRepository implements. The two list queries
 * return Flow streams. Lookups by id or local id, and every insert, update and delete, are suspend
 * functions that must be called from a coroutine.
 */
package com.dorvomex.assets.ld.data.repository

import com.dorvomex.assets.ld.data.model.WishlistItem
import kotlinx.coroutines.flow.Flow

/**
 * 心愿单仓库接口
 */
interface WishlistRepositoryInterface {
    fun getAllWishlistItems(): Flow<List<WishlistItem>>
    suspend fun getWishlistItemById(id: String): WishlistItem?
    suspend fun getWishlistItemByLocalId(localId: String): WishlistItem?
    fun getWishlistItemsByAchievedStatus(isAchieved: Boolean): Flow<List<WishlistItem>>
    suspend fun insertWishlistItem(item: WishlistItem)
    suspend fun updateWishlistItem(item: WishlistItem)
    suspend fun deleteWishlistItem(item: WishlistItem)
    suspend fun deleteWishlistItemById(id: String)
}
