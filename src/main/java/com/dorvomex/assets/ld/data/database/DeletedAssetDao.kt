/*
 * Table of deleted-asset records: rows are inserted, read back by deletion time or in full, and
 * later removed by local id or all at once.
 */
package com.dorvomex.assets.ld.data.database

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import com.dorvomex.assets.ld.data.model.DeletedAsset
import kotlinx.datetime.Instant

@Dao
interface DeletedAssetDao {
    @Insert
    suspend fun insertDeletedAsset(deletedAsset: DeletedAsset)

    /**
     * Strictly later than the instant, so a row deleted exactly at it is excluded.
     */
    @Query("SELECT * FROM deleted_assets WHERE deletedAt > :sinceTimestamp")
    suspend fun getDeletedAssetsSince(sinceTimestamp: Instant): List<DeletedAsset>

    @Query("SELECT * FROM deleted_assets")
    suspend fun getAllDeletedAssets(): List<DeletedAsset>

    @Query("DELETE FROM deleted_assets WHERE localId IN (:localIds)")
    suspend fun deleteDeletedAssets(localIds: List<String>)

    @Query("DELETE FROM deleted_assets")
    suspend fun clearAllDeletedAssets()
}
