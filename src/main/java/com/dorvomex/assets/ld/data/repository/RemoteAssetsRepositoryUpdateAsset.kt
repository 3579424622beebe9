/*
 * Sends an edited asset through the same upsertAsset endpoint that inserts use, building the
 * request field by field from the Asset. On success it writes any server id back into the cached
 * entry that shares the localId, then reloads the list. A success=false response and any thrown
 * exception both reach the caller as exceptions after being logged.
 */
package com.dorvomex.assets.ld.data.repository

import android.util.Log
import com.dorvomex.assets.ld.data.api.model.AssetUpsertRequest
import com.dorvomex.assets.ld.data.model.Asset

/**
 * 更新资产 - 上传到服务器，成功后更新本地缓存并刷新列表
 */
internal suspend fun RemoteAssetsRepository.updateAssetRemote(updatedAsset: Asset) {
    // Failures are logged and rethrown here too, so the caller can tell that the server did not
    // receive the change.
    try {
        // 上传资产信息
        val request = AssetUpsertRequest(
            localId = updatedAsset.localId,
            name = updatedAsset.name,
            price = updatedAsset.price,
            purchaseDate = updatedAsset.purchaseDate?.toString(),
            isActive = updatedAsset.isActive,
            retireDate = updatedAsset.retireDate?.toString(),
            resalePrice = updatedAsset.resalePrice,
            isFavorite = updatedAsset.isFavorite,
            iconName = updatedAsset.iconName,
            dailyPrice = updatedAsset.dailyPrice,
            categoryId = updatedAsset.categoryId,
            cloudRecordId = updatedAsset.cloudRecordId,
            isUsageCount = updatedAsset.isUsageCount,
            usageCount = updatedAsset.usageCount,
            warrantyDate = updatedAsset.warrantyDate?.toString(),
            note = updatedAsset.note,
            updatedAt = updatedAsset.updatedAt.toString()
        )
        val response = assetsApi.upsertAsset(request)

        if (response.success) {
            // 如果服务器返回了 id，更新本地缓存
            if (response.id != null) {
                val finalAsset = updatedAsset.copy(cloudRecordId = response.id.toString())
                // Copying the list and assigning a fresh one, instead of editing the current list
                // in place, gives _cachedAssets a new value to publish.
                val finalAssets = _cachedAssets.value.toMutableList()
                // Entries are matched by localId, not cloudRecordId, so the match still works
                // while cloudRecordId is null.
                val index = finalAssets.indexOfFirst { it.localId == finalAsset.localId }
                if (index >= 0) {
                    finalAssets[index] = finalAsset
                    _cachedAssets.value = finalAssets
                }
            }
            // 刷新列表
            refreshAssets()
        } else {
            Log.e("RemoteAssetsRepository", "更新资产失败: success=false")
            throw IllegalStateException("更新资产失败")
        }
    } catch (e: Exception) {

        Log.e("RemoteAssetsRepository", "同步资产到服务器失败", e)
        throw e
    }
}
