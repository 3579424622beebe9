/*
 * Room access to wishlist items: live Flows of all items or of those with a given achieved flag,
 * newest created first. It also offers one-shot lookups by id or local id, writes, and a query for
 * items changed since an instant.
 */
package com.dorvomex.assets.ld.data.database

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.dorvomex.assets.ld.data.model.WishlistItem
import kotlinx.coroutines.flow.Flow
import kotlinx.datetime.Instant

@Dao
interface WishlistDao {
    @Query("SELECT * FROM wishlist_items ORDER BY createdAt DESC")
    fun getAllWishlistItems(): Flow<List<WishlistItem>>

    /**
     * False lists open items and true lists achieved ones. The Flow re-emits on any change to the
     * table, even for rows outside the filter.
     */
    @Query("SELECT * FROM wishlist_items WHERE isAchieved = :isAchieved ORDER BY createdAt DESC")
    fun getWishlistItemsByAchievedStatus(isAchieved: Boolean): Flow<List<WishlistItem>>

    @Query("SELECT * FROM wishlist_items WHERE id = :id")
    suspend fun getWishlistItemById(id: String): WishlistItem?

    @Query("SELECT * FROM wishlist_items WHERE localId = :localId")
    suspend fun getWishlistItemByLocalId(localId: String): WishlistItem?

    @Insert
    suspend fun insertWishlistItem(item: WishlistItem)

    /**
     * Runs as one transaction with the default abort strategy, so a duplicate id leaves none of
     * the list inserted.
     */
    @Insert
    suspend fun insertWishlistItems(items: List<WishlistItem>)

    @Update
    suspend fun updateWishlistItem(item: WishlistItem)

    @Delete
    suspend fun deleteWishlistItem(item: WishlistItem)

    @Query("DELETE FROM wishlist_items WHERE id = :id")
    suspend fun deleteWishlistItemById(id: String)

    @Query("SELECT * FROM wishlist_items WHERE updatedAt > :sinceTimestamp ORDER BY updatedAt DESC")
    suspend fun getWishlistItemsUpdatedSince(sinceTimestamp: Instant): List<WishlistItem>

    @Query("SELECT * FROM wishlist_items")
    suspend fun getAllWishlistItemsSync(): List<WishlistItem>
}
