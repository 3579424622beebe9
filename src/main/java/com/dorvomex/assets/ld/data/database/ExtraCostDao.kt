/*
 * Room access to extra costs, each tied to an asset through assetId. Per-asset reads come as a
 * live Flow or as a one-shot list, both in ascending purchaseDate order. Costs can be deleted as
 * an entity, by id, or all at once for one asset.
 */
package com.dorvomex.assets.ld.data.database

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.dorvomex.assets.ld.data.model.ExtraCost
import kotlinx.coroutines.flow.Flow

@Dao
interface ExtraCostDao {
    @Query("SELECT * FROM extra_costs WHERE assetId = :assetId ORDER BY purchaseDate ASC")
    fun getExtraCostsByAssetId(assetId: String): Flow<List<ExtraCost>>

    @Query("SELECT * FROM extra_costs WHERE assetId = :assetId ORDER BY purchaseDate ASC")
    suspend fun getExtraCostsByAssetIdSync(assetId: String): List<ExtraCost>

    @Insert
    suspend fun insertExtraCost(extraCost: ExtraCost)

    @Insert
    suspend fun insertExtraCosts(extraCosts: List<ExtraCost>)

    @Update
    suspend fun updateExtraCost(extraCost: ExtraCost)

    @Delete
    suspend fun deleteExtraCost(extraCost: ExtraCost)

    @Query("DELETE FROM extra_costs WHERE id = :id")
    suspend fun deleteExtraCostById(id: String)

    /**
     * Removes every cost whose assetId matches; an asset with no costs deletes nothing.
     */
    @Query("DELETE FROM extra_costs WHERE assetId = :assetId")
    suspend fun deleteExtraCostsByAssetId(assetId: String)

    @Query("SELECT * FROM extra_costs")
    suspend fun getAllExtraCostsSync(): List<ExtraCost>
}
