/*
 * Wraps the asset, extra-cost and deleted-asset DAOs, passing reads straight through and adding
 * side effects to asset writes. Asset inserts, updates and deletes fire the optional syncCallback
 * after the DAO call. Deletes first store a DeletedAsset keyed by localId, then remove the asset
 * and its extra costs, then await immediateSyncCallback. Extra-cost writes touch only their DAO.
 */
package com.dorvomex.assets.ld.data.repository

import com.dorvomex.assets.ld.data.database.AssetDao
import com.dorvomex.assets.ld.data.database.DeletedAssetDao
import com.dorvomex.assets.ld.data.database.ExtraCostDao
import com.dorvomex.assets.ld.data.model.Asset
import com.dorvomex.assets.ld.data.model.DeletedAsset
import com.dorvomex.assets.ld.data.model.ExtraCost
import kotlinx.coroutines.flow.Flow
import kotlinx.datetime.Clock

/**
 * Both callbacks default to null and are called with ?.invoke(), so without them every write still
 * happens but no sync is signalled.
 */
class AssetsRepository(
    private val assetDao: AssetDao,
    private val extraCostDao: ExtraCostDao,
    private val deletedAssetDao: DeletedAssetDao,
    private val syncCallback: (() -> Unit)? = null,
    private val immediateSyncCallback: (suspend () -> Unit)? = null
) : AssetsRepositoryInterface {

    override fun getAllAssets(): Flow<List<Asset>> {
        return assetDao.getAllAssets()
    }

    override suspend fun getAssetById(id: String): Asset? {
        return assetDao.getAssetById(id)
    }

    override suspend fun getAssetByLocalId(localId: String): Asset? {
        return assetDao.getAssetByLocalId(localId)
    }

    override fun getAssetsByCategory(categoryId: String): Flow<List<Asset>> {
        return assetDao.getAssetsByCategory(categoryId)
    }

    override fun getAssetsByActiveStatus(isActive: Boolean): Flow<List<Asset>> {
        return assetDao.getAssetsByActiveStatus(isActive)
    }

    override fun getAssetsByFavoriteStatus(isFavorite: Boolean): Flow<List<Asset>> {
        return assetDao.getAssetsByFavoriteStatus(isFavorite)
    }

    override suspend fun insertAsset(asset: Asset) {
        assetDao.insertAsset(asset)
        // Unlike updateAsset, insert leaves updatedAt as the caller set it.
        syncCallback?.invoke()
    }

    override suspend fun updateAsset(asset: Asset) {
        // 自动更新时间戳
        asset.updatedAt = Clock.System.now()
        // updatedAt is set on the caller's own object, so the caller sees the new value.
        assetDao.updateAsset(asset)
        syncCallback?.invoke()
    }

    override suspend fun deleteAsset(asset: Asset) {
        // 记录删除操作
        val deletedAsset = DeletedAsset(
            localId = asset.localId,
            deletedAt = Clock.System.now()
        )
        // The tombstone is stored first, while asset.localId is at hand, so a sync started below
        // can see it.
        deletedAssetDao.insertDeletedAsset(deletedAsset)
        
        // 执行本地删除
        assetDao.deleteAsset(asset)
        extraCostDao.deleteExtraCostsByAssetId(asset.id)
        
        // 立即同步删除操作
        immediateSyncCallback?.invoke()
        // immediateSyncCallback is awaited, so syncCallback fires only after it returns and is
        // skipped if it throws.
        syncCallback?.invoke()
    }

    override suspend fun deleteAssetById(id: String) {
        // 先获取资产信息以便记录删除操作
        val asset = assetDao.getAssetById(id)
        // The lookup supplies the localId the tombstone needs.
        if (asset != null) {
            // 记录删除操作
            val deletedAsset = DeletedAsset(
                localId = asset.localId,
                deletedAt = Clock.System.now()
            )
            deletedAssetDao.insertDeletedAsset(deletedAsset)
            
            // 执行本地删除
            assetDao.deleteAssetById(id)
            extraCostDao.deleteExtraCostsByAssetId(id)
            
            // 立即同步删除操作
            immediateSyncCallback?.invoke()
            syncCallback?.invoke()
        } else {
            // 如果找不到资产，直接删除
            assetDao.deleteAssetById(id)
            extraCostDao.deleteExtraCostsByAssetId(id)
        }
    }

    override fun getExtraCostsByAssetId(assetId: String): Flow<List<ExtraCost>> {
        return extraCostDao.getExtraCostsByAssetId(assetId)
    }

    override suspend fun getExtraCostsByAssetIdSync(assetId: String): List<ExtraCost> {
        return extraCostDao.getExtraCostsByAssetIdSync(assetId)
    }

    override suspend fun insertExtraCost(extraCost: ExtraCost) {
        extraCostDao.insertExtraCost(extraCost)
    }

    override suspend fun updateExtraCost(extraCost: ExtraCost) {
        extraCostDao.updateExtraCost(extraCost)
    }

    override suspend fun deleteExtraCost(extraCost: ExtraCost) {
        extraCostDao.deleteExtraCost(extraCost)
    }

    override suspend fun deleteExtraCostById(id: String) {
        extraCostDao.deleteExtraCostById(id)
    }
}
