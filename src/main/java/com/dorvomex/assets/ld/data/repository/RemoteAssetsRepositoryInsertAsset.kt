/*
 * Sends a new asset to the server as an upsert request and, on success, writes the server-returned
 * id into the cached entry with the same localId before reloading the list. The extension reads
 * the repository's assetsApi and replaces its _cachedAssets value. Dates and updatedAt go out as
 * their toString() text, and null dates stay null. A response with success=false becomes an
 * IllegalStateException, which the catch block logs again and rethrows.
 */
package com.dorvomex.assets.ld.data.repository

import android.util.Log
import com.dorvomex.assets.ld.data.api.model.AssetUpsertRequest
import com.dorvomex.assets.ld.data.model.Asset

/**
 * 插入新资产 - 上传到服务器，成功后更新本地缓存并刷新列表
 */
internal suspend fun RemoteAssetsRepository.insertAssetRemote(newAsset: Asset) {
    // Any exception from building the request or the upload is logged and rethrown, so the caller
    // learns that the asset did not reach the server; the local cache stays unchanged.
    try {
        // 打印保存的资产信息
        Log.d("RemoteAssetsRepository", "保存资产: name=${newAsset.name}, iconName=${newAsset.iconName}, localId=${newAsset.localId}")

        // 上传资产信息
        val request = AssetUpsertRequest(
            localId = newAsset.localId,
            name = newAsset.name,
            price = newAsset.price,
            purchaseDate = newAsset.purchaseDate?.toString(),
            isActive = newAsset.isActive,
            retireDate = newAsset.retireDate?.toString(),
            resalePrice = newAsset.resalePrice,
            isFavorite = newAsset.isFavorite,
            iconName = newAsset.iconName,
            dailyPrice = newAsset.dailyPrice,
            categoryId = newAsset.categoryId,
            cloudRecordId = newAsset.cloudRecordId,
            isUsageCount = newAsset.isUsageCount,
            usageCount = newAsset.usageCount,
            warrantyDate = newAsset.warrantyDate?.toString(),
            note = newAsset.note,
            updatedAt = newAsset.updatedAt.toString()
        )
        val response = assetsApi.upsertAsset(request)
        if (response.success) {
            if (response.id != null) {
                // The returned id is turned into text because cloudRecordId is sent and stored as
                // a string; every other field keeps the value that was uploaded.
                val finalAsset = newAsset.copy(cloudRecordId = response.id.toString())
                val finalAssets = _cachedAssets.value.toMutableList()
                // When no cached asset has this localId, index is -1, the cache is left as it was,
                // and only the refresh below runs.
                val index = finalAssets.indexOfFirst { it.localId == finalAsset.localId }
                if (index >= 0) {
                    finalAssets[index] = finalAsset
                    _cachedAssets.value = finalAssets
                }
            }
            // Runs after any cache write, whether or not an id came back; an exception from it
            // also lands in the catch block and is rethrown.
            refreshAssets()
        } else {
            Log.e("RemoteAssetsRepository", "创建资产失败: success=false")
            throw IllegalStateException("创建资产失败")
        }
    } catch (e: Exception) {

        Log.e("RemoteAssetsRepository", "同步资产到服务器失败", e)
        throw e
    }
}
