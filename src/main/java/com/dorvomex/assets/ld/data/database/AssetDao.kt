/*
 * Room access to the assets table. Flow queries re-emit the full list whenever the table changes,
 * while suspend queries read or write once. Rows can be found by id, local id or cloud record id,
 * and two timestamp queries pick rows for syncing.
 */
package com.dorvomex.assets.ld.data.database

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.dorvomex.assets.ld.data.model.Asset
import kotlinx.coroutines.flow.Flow
import kotlinx.datetime.Instant

@Dao
interface AssetDao {
    @Query("SELECT * FROM assets ORDER BY createdAt DESC")
    fun getAllAssets(): Flow<List<Asset>>

    @Query("SELECT * FROM assets WHERE id = :id")
    suspend fun getAssetById(id: String): Asset?

    @Query("SELECT * FROM assets WHERE localId = :localId")
    suspend fun getAssetByLocalId(localId: String): Asset?

    @Query("SELECT * FROM assets WHERE cloudRecordId = :cloudRecordId")
    suspend fun getAssetByCloudRecordId(cloudRecordId: String): Asset?

    @Insert
    suspend fun insertAsset(asset: Asset)

    /**
     * Room inserts the list in one transaction with the default abort strategy, so a single id
     * already stored makes the whole batch fail.
     */
    @Insert
    suspend fun insertAssets(assets: List<Asset>)

    @Update
    suspend fun updateAsset(asset: Asset)

    @Delete
    suspend fun deleteAsset(asset: Asset)

    @Query("DELETE FROM assets WHERE id = :id")
    suspend fun deleteAssetById(id: String)

    @Query("SELECT * FROM assets WHERE categoryId = :categoryId ORDER BY createdAt DESC")
    fun getAssetsByCategory(categoryId: String): Flow<List<Asset>>

    @Query("SELECT * FROM assets WHERE isFavorite = :isFavorite ORDER BY createdAt DESC")
    fun getAssetsByFavoriteStatus(isFavorite: Boolean): Flow<List<Asset>>

    @Query("SELECT * FROM assets WHERE isActive = :isActive ORDER BY createdAt DESC")
    fun getAssetsByActiveStatus(isActive: Boolean): Flow<List<Asset>>

    @Query("SELECT * FROM assets WHERE updatedAt > :sinceTimestamp ORDER BY updatedAt DESC")
    suspend fun getAssetsUpdatedSince(sinceTimestamp: Instant): List<Asset>

    /**
     * Returns rows never uploaded, meaning those with no cloud record id, plus rows changed
     * strictly after the instant. With since = 1000 ms, a row at 1000 is skipped and one at 1001
     * is kept. A row that has a cloud id but a null updatedAt never matches, because NULL > x is
     * not true.
     */
    @Query("SELECT * FROM assets WHERE cloudRecordId IS NULL OR updatedAt > :sinceTimestamp")
    suspend fun getAssetsNeedingSync(sinceTimestamp: Instant): List<Asset>

    @Query("SELECT * FROM assets")
    suspend fun getAllAssetsSync(): List<Asset>
}
