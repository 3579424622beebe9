/*
 * Passes wishlist reads and writes through to WishlistDao. List queries return Flow streams, while
 * single-item lookups and writes are suspend calls. Inserts and updates first set the item's
 * updatedAt to the current system time before the DAO stores it; deletes do not change the
 * timestamp.
 */
package com.dorvomex.assets.ld.data.repository

import com.dorvomex.assets.ld.data.database.WishlistDao
import com.dorvomex.assets.ld.data.model.WishlistItem
import kotlinx.coroutines.flow.Flow
import kotlinx.datetime.Clock

/**
 * 心愿单仓库实现类
 */
class WishlistRepository(private val wishlistDao: WishlistDao) : WishlistRepositoryInterface {
    override fun getAllWishlistItems(): Flow<List<WishlistItem>> = wishlistDao.getAllWishlistItems()

    override suspend fun getWishlistItemById(id: String): WishlistItem? = wishlistDao.getWishlistItemById(id)

    override suspend fun getWishlistItemByLocalId(localId: String): WishlistItem? = wishlistDao.getWishlistItemByLocalId(localId)

    override fun getWishlistItemsByAchievedStatus(isAchieved: Boolean): Flow<List<WishlistItem>> = wishlistDao.getWishlistItemsByAchievedStatus(isAchieved)

    override suspend fun insertWishlistItem(item: WishlistItem) {
        // This sets the timestamp on the caller's own object, so the caller's item shows the new
        // updatedAt after the call.
        item.updatedAt = Clock.System.now()
        wishlistDao.insertWishlistItem(item)
    }

    override suspend fun updateWishlistItem(item: WishlistItem) {
        // The update gets a fresh timestamp the same way, so each stored change records when it
        // was written.
        item.updatedAt = Clock.System.now()
        wishlistDao.updateWishlistItem(item)
    }

    override suspend fun deleteWishlistItem(item: WishlistItem) = wishlistDao.deleteWishlistItem(item)

    override suspend fun deleteWishlistItemById(id: String) = wishlistDao.deleteWishlistItemById(id)
}
