/*
 * Declares the asset and extra-cost operations that AssetsRepository implements, so callers can
 * depend on this contract rather than on the DAO-backed class. Flow-returning queries give a
 * stream to collect, while suspend ones return once, and the Asset? lookups may return null.
 */
package com.dorvomex.assets.ld.data.repository

import com.dorvomex.assets.ld.data.model.Asset
import com.dorvomex.assets.ld.data.model.ExtraCost
import kotlinx.coroutines.flow.Flow

interface AssetsRepositoryInterface {
    fun getAllAssets(): Flow<List<Asset>>
    suspend fun getAssetById(id: String): Asset?
    suspend fun getAssetByLocalId(localId: String): Asset?
    fun getAssetsByCategory(categoryId: String): Flow<List<Asset>>
    fun getAssetsByActiveStatus(isActive: Boolean): Flow<List<Asset>>
    fun getAssetsByFavoriteStatus(isFavorite: Boolean): Flow<List<Asset>>
    suspend fun insertAsset(asset: Asset)
    suspend fun updateAsset(asset: Asset)
    suspend fun deleteAsset(asset: Asset)
    suspend fun deleteAssetById(id: String)
    fun getExtraCostsByAssetId(assetId: String): Flow<List<ExtraCost>>
    /**
     * Suspending one-shot twin of getExtraCostsByAssetId, returning a plain list instead of a
     * Flow.
     */
    suspend fun getExtraCostsByAssetIdSync(assetId: String): List<ExtraCost>
    suspend fun insertExtraCost(extraCost: ExtraCost)
    suspend fun updateExtraCost(extraCost: ExtraCost)
    suspend fun deleteExtraCost(extraCost: ExtraCost)
    suspend fun deleteExtraCostById(id: String)
}
