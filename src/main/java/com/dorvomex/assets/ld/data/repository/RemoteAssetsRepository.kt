/*
 * Keeps in-memory caches of assets and of extra costs per asset, filling them from the remote
 * AssetsApi and sending every change back to it, so nothing is kept on the device. Read methods
 * return flows or values from these caches. getAllAssets starts refreshAssets when the asset cache
 * is empty, and the other asset flows are built on top of it. Write methods require a token from
 * the token manager and throw IllegalStateException without one. Asset writes update the cache
 * before uploading, while extra-cost writes upload first and then update the cache. Each asset has
 * three identifiers: a random id made when the server record is converted, a stable localId, and
 * the server's numeric cloudRecordId. Extra-cost lists are cached under each of them.
 */
package com.dorvomex.assets.ld.data.repository

import android.content.Context
import android.util.Log
import com.dorvomex.assets.ld.data.api.ApiModule
import com.dorvomex.assets.ld.data.api.AssetsApi
import com.dorvomex.assets.ld.data.api.model.ExtraCostUpsertRequest
import com.dorvomex.assets.ld.data.model.Asset
import com.dorvomex.assets.ld.data.model.Category
import com.dorvomex.assets.ld.data.model.ExtraCost
import com.dorvomex.assets.ld.data.model.WishlistItem
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * 远程数据仓库
 * 优先从服务器获取数据，登录状态下通过 API 同步
 */
class RemoteAssetsRepository(private val context: Context) : AssetsRepositoryInterface {
    /**
     * Every server call on this API takes the asset's numeric server id, which the methods below
     * get by parsing cloudRecordId with toIntOrNull.
     */
    internal val assetsApi: AssetsApi = ApiModule.createAssetsApi(context)
    /**
     * getTokenSync returning null means the user is not logged in. Reads then fall back to the
     * cache or return null, and writes throw IllegalStateException.
     */
    private val tokenManager = ApiModule.getTokenManager(context)
    
    // 内存缓存（用于提高响应速度）
    internal val _cachedAssets = MutableStateFlow<List<Asset>>(emptyList())
    private val _cachedCategories = MutableStateFlow<List<Category>>(emptyList())
    private val _cachedWishlistItems = MutableStateFlow<List<WishlistItem>>(emptyList())
    /**
     * The same list object is stored under several keys (asset id, localId, cloudRecordId and
     * sometimes the caller's key). Every write has to set each key, and removal has to go through
     * all values.
     */
    private val _cachedExtraCosts = MutableStateFlow<Map<String, List<ExtraCost>>>(emptyMap())
    
    // ========== Asset 相关 ==========
    
    override fun getAllAssets(): Flow<List<Asset>> {
        // 如果缓存为空，尝试从服务器获取
        if (_cachedAssets.value.isEmpty()) {
            // Runs in a new scope that is not tied to the caller, and the result arrives through
            // the state flow. Every call made while the cache is still empty launches another
            // refresh.
            CoroutineScope(Dispatchers.IO).launch {
                refreshAssets()
            }
        }
        // Collectors get the current list and then every later replacement of _cachedAssets.value,
        // including the empty list before the first refresh finishes.
        return _cachedAssets.asStateFlow()
    }
    
    override suspend fun getAssetById(id: String): Asset? {
        // Any failure, including one from the token lookup, is logged and turns into null, so this
        // method never throws.
        return try {
            // 检查是否已登录
            val token = tokenManager.getTokenSync() ?: return null
            
            // 优先从缓存中查找
            val cached = _cachedAssets.value.find { it.id == id || it.localId == id || it.cloudRecordId == id }
            // The cache is only consulted after the token check, so a logged-out caller gets null
            // even for a cached asset. Any of the three identifiers matches.
            if (cached != null) {
                return cached
            }
            
            // 尝试从服务器获取
            try {
                // Only numeric ids reach the server. For example, "42" calls getAssetById(42),
                // while a UUID localId returns null. A fetched asset is not added to the cache, so
                // its converted id is a new UUID on every call.
                val serverId = id.toIntOrNull()
                if (serverId != null) {
                    val response = assetsApi.getAssetById(serverId)
                    if (response.success && response.data != null) {
                        response.data?.let { convertServerAssetToAsset(it) }
                    } else {
                        null
                    }
                } else {
                    null
                }
            } catch (e: Exception) {
                Log.e("RemoteAssetsRepository", "获取资产详情异常", e)
                null
            }
        } catch (e: Exception) {
            Log.e("RemoteAssetsRepository", "获取资产详情异常", e)
            null
        }
    }
    
    /**
     * No token check and no server call. The result is null until refreshAssets or a write has put
     * an asset with this localId into the cache.
     */
    override suspend fun getAssetByLocalId(localId: String): Asset? {
        // 从缓存中查找
        return _cachedAssets.value.find { it.localId == localId }
    }
    
    override fun getAssetsByCategory(categoryId: String): Flow<List<Asset>> {
        // The filter runs on every cache change, like getAllAssets, which also starts the first
        // load when the cache is empty.
        return getAllAssets().map { assets -> assets.filter { it.categoryId == categoryId } }
    }
    
    /**
     * Like getAssetsByCategory, this filters the shared asset flow each time the cache changes.
     */
    override fun getAssetsByActiveStatus(isActive: Boolean): Flow<List<Asset>> {
        return getAllAssets().map { assets -> assets.filter { it.isActive == isActive } }
    }
    
    override fun getAssetsByFavoriteStatus(isFavorite: Boolean): Flow<List<Asset>> {
        return getAllAssets().map { assets -> assets.filter { it.isFavorite == isFavorite } }
    }
    
    /**
     * Works as an upsert keyed only by localId. If an entry with the same localId is cached, it is
     * replaced whole, including its id. Otherwise the asset is appended.
     */
    override suspend fun insertAsset(asset: Asset) {
        try {
            val token = tokenManager.getTokenSync()
            if (token == null) {
                // 不登录：抛出异常，不支持本地数据存储
                throw IllegalStateException("未登录，无法创建资产")
            }
            
            // 登录状态：先更新缓存，再同步到服务器
            val updatedAsset = asset.copy(updatedAt = Clock.System.now())
            val currentList = _cachedAssets.value.toMutableList()
            // A localId that matches no entry (for example a new asset) gives -1, which leads to
            // the append branch.
            val existingIndex = currentList.indexOfFirst { it.localId == updatedAsset.localId }
            
            if (existingIndex >= 0) {
                currentList[existingIndex] = updatedAsset
            } else {
                currentList.add(updatedAsset)
            }
            
            // The cache is published before the upload, so collectors see the asset even if the
            // upload then throws. Nothing here restores the previous list on failure.
            _cachedAssets.value = currentList
            
            // 同步到服务器，上传失败时异常交给调用方
            insertAssetRemote(updatedAsset)
        } catch (e: Exception) {
            Log.e("RemoteAssetsRepository", "创建资产异常", e)
            // Every failure is logged and rethrown, including the not-logged-in
            // IllegalStateException raised above.
            throw e
        }
    }
    
    /**
     * Differs from insertAsset in two ways: it matches on id or localId, and it keeps the cached
     * id.
     */
    override suspend fun updateAsset(asset: Asset) {
        try {
            val token = tokenManager.getTokenSync()
            if (token == null) {
                // 不登录：抛出异常，不支持本地数据存储
                throw IllegalStateException("未登录，无法更新资产")
            }
            
            // 登录状态：先更新缓存，再同步到服务器
            val updatedAsset = asset.copy(updatedAt = Clock.System.now())
            val currentList = _cachedAssets.value.toMutableList()
            // Matched by id or localId. The cached id is kept so lookups by the earlier id
            // keep working.
            val existingIndex = currentList.indexOfFirst { 
                it.id == updatedAsset.id || it.localId == updatedAsset.localId 
            }
            
            if (existingIndex >= 0) {
                val existing = currentList[existingIndex]
                // Only the cached copy keeps the old id. The object passed to updateAssetRemote
                // still carries the caller's id.
                currentList[existingIndex] = updatedAsset.copy(id = existing.id)
            } else {
                currentList.add(updatedAsset)
            }
            
            _cachedAssets.value = currentList
            
            // 同步到服务器，上传失败时异常交给调用方
            updateAssetRemote(updatedAsset)
        } catch (e: Exception) {
            Log.e("RemoteAssetsRepository", "更新资产异常", e)
            throw e
        }
    }
    
    /**
     * Refreshes first so that cloudRecordId is current. It then deletes on the server by that
     * numeric id and removes the asset from the cache by localId. It returns quietly when the
     * server has nothing to delete, and otherwise reports failures as IllegalStateException.
     */
    override suspend fun deleteAsset(asset: Asset) {
        try {
            val token = tokenManager.getTokenSync()
            if (token == null) {
                throw IllegalStateException("未登录，无法删除资产")
            }
            
            // 先刷新资产列表，确保获取最新的 cloudRecordId
            Log.d("RemoteAssetsRepository", "删除资产前刷新列表: localId=${asset.localId}, cloudRecordId=${asset.cloudRecordId}")
            // refreshAssets catches its own errors. If the refresh fails, the cache stays as it
            // was and deletion goes on with whatever cloudRecordId is already cached.
            refreshAssets()
            
            // 刷新后，从最新的缓存中查找对应的资产
            val refreshedAsset = _cachedAssets.value.find { 
                it.localId == asset.localId
            }
            
            // After a refresh, a synced asset that the server no longer lists has been removed
            // from the cache. Reaching this branch therefore ends the call without a server
            // request and without an exception.
            if (refreshedAsset == null) {
                // 资产可能已经被删除，直接从缓存中移除
                Log.w("RemoteAssetsRepository", "资产不存在于服务器，从缓存中删除: localId=${asset.localId}")
                _cachedAssets.value = _cachedAssets.value.filter { 
                    it.localId != asset.localId
                }
                return
            }
            
            // 使用刷新后的 cloudRecordId
            val serverId = refreshedAsset.cloudRecordId?.toIntOrNull()
            // Covers both a missing cloudRecordId and one that is not numeric. The asset is only
            // dropped locally.
            if (serverId == null) {
                Log.w("RemoteAssetsRepository", "资产没有服务器ID，可能还未同步到服务器: localId=${asset.localId}")
                // 直接从缓存中移除，因为服务器没有这个资产
                _cachedAssets.value = _cachedAssets.value.filter { 
                    it.localId != asset.localId
                }
                return
            }
            
            Log.d("RemoteAssetsRepository", "删除资产: localId=${asset.localId}, serverId=$serverId, name=${asset.name}")
            
            // 先尝试删除
            try {
                // Only HttpException is caught around this call. Other errors, such as I/O
                // failures, go to the outer handler and are wrapped there.
                val response = assetsApi.deleteAsset(serverId)
                if (response.success) {
                    // 删除成功，从缓存中移除
                    _cachedAssets.value = _cachedAssets.value.filter { 
                        it.localId != asset.localId 
                    }
                    Log.d("RemoteAssetsRepository", "删除资产成功: ${asset.name}")
                } else {
                    // Raised inside the inner try, but that block only catches HttpException, so
                    // this exception reaches the outer IllegalStateException handler and is
                    // rethrown unchanged.
                    throw IllegalStateException("删除资产失败: 服务器返回失败")
                }
            } catch (e: retrofit2.HttpException) {
                // Reading the error body can throw as well. In that case only the status code gets
                // logged.
                val errorBody = try {
                    e.response()?.errorBody()?.string()
                } catch (ex: Exception) {
                    null
                }
                
                Log.e("RemoteAssetsRepository", "删除资产HTTP错误: ${e.code()}, 响应: $errorBody", e)
                Log.e("RemoteAssetsRepository", "尝试删除的资产信息: localId=${asset.localId}, serverId=$serverId, cloudRecordId=${refreshedAsset.cloudRecordId}")
                
                // Every branch ends in an IllegalStateException with a readable message. The
                // exception is when a 404 retry succeeds and the method returns.
                when (e.code()) {
                    404 -> {
                        // 资产不存在，可能是 ID 不匹配
                        // 尝试使用刷新后的 serverId 再次删除
                        Log.w("RemoteAssetsRepository", "删除失败404，尝试通过localId查找正确的服务器ID")
                        
                        // 再次刷新，确保获取最新的 cloudRecordId
                        refreshAssets()
                        
                        // 查找正确的服务器ID
                        val correctedAsset = _cachedAssets.value.find { 
                            it.localId == asset.localId
                        }
                        
                        val correctedServerId = correctedAsset?.cloudRecordId?.toIntOrNull()
                        
                        // Retries only when a second refresh gives a different numeric id. For
                        // example, if the first attempt used 17 and the cache now says 23, it
                        // deletes 23. If it still says 17, there is no retry.
                        if (correctedAsset != null && correctedServerId != null && correctedServerId != serverId) {
                            Log.d("RemoteAssetsRepository", "找到不同的服务器ID: $correctedServerId (之前是 $serverId)，重试删除")
                            try {
                                val retryResponse = assetsApi.deleteAsset(correctedServerId)
                                if (retryResponse.success) {
                                    _cachedAssets.value = _cachedAssets.value.filter { 
                                        it.localId != asset.localId 
                                    }
                                    Log.d("RemoteAssetsRepository", "重试删除成功: ${asset.name}")
                                    // Returns from deleteAsset itself, skipping the cache removal
                                    // and the throw below.
                                    return
                                }
                            } catch (retryEx: Exception) {
                                // A failed retry is only logged, and control falls through to the
                                // local removal and the exception.
                                Log.e("RemoteAssetsRepository", "重试删除失败", retryEx)
                            }
                        }
                        
                        // 如果还是失败，从本地缓存中删除
                        Log.w("RemoteAssetsRepository", "删除失败，从缓存中移除: localId=${asset.localId}")
                        // After a 404 the asset leaves the cache even though the caller still gets
                        // an exception.
                        _cachedAssets.value = _cachedAssets.value.filter { 
                            it.localId != asset.localId 
                        }
                        throw IllegalStateException("资产可能已被删除或ID不匹配")
                    }
                    // A 500 leaves the cache unchanged, so the asset stays visible.
                    500 -> {
                        // 服务器错误
                        throw IllegalStateException("服务器错误，请稍后重试")
                    }
                    // Authorization failures also keep the cache as it is.
                    401, 403 -> {
                        // 未授权
                        throw IllegalStateException("无权限删除资产")
                    }
                    else -> {
                        throw IllegalStateException("删除失败: HTTP ${e.code()}")
                    }
                }
            }
        } catch (e: IllegalStateException) {
            // 这些异常已经有明确的错误信息，直接重新抛出
            throw e
        } catch (e: Exception) {
            Log.e("RemoteAssetsRepository", "删除资产异常", e)
            // Exceptions other than IllegalStateException are wrapped, so callers only ever see
            // IllegalStateException from this method. The original cause is logged but not
            // attached.
            throw IllegalStateException("删除资产失败: ${e.message ?: "未知错误"}")
        }
    }
    
    /**
     * Resolves through getAssetById, so any identifier or a numeric server id works. If nothing is
     * found, including when not logged in, the call does nothing and raises no error.
     */
    override suspend fun deleteAssetById(id: String) {
        val asset = getAssetById(id)
        if (asset != null) {
            deleteAsset(asset)
        }
    }
    
    // ========== ExtraCost 相关 ==========
    
    override fun getExtraCostsByAssetId(assetId: String): Flow<List<ExtraCost>> {
        // A cold flow: each collection emits the cached list once and then, if the server answers,
        // emits a second time. The flow ends after that and does not follow later cache changes.
        return kotlinx.coroutines.flow.flow {
            // 先返回缓存数据（可能为空）
            val cached = _cachedExtraCosts.value[assetId] ?: emptyList()
            // Emitted before the login check, so logged-out collectors still get whatever is
            // cached, possibly an empty list.
            emit(cached)
            
            try {
                // 检查是否已登录
                val token = tokenManager.getTokenSync()
                if (token == null) {
                    Log.w("RemoteAssetsRepository", "未登录，返回缓存的附加费用")
                    return@flow
                }
                
                // 从服务器获取附加费用列表，使用 assetId 作为查询键
                // 先尝试从缓存中查找 asset 来获取 serverId
                val cachedAsset = _cachedAssets.value.find { it.id == assetId || it.cloudRecordId == assetId }
                    ?: _cachedAssets.value.find { it.localId == assetId }
                
                // The lookup tries id or cloudRecordId first and localId second. Without a cached
                // asset there is no server id to query.
                if (cachedAsset == null) {
                    // 缓存中找不到 asset 时，只保留已返回的缓存数据
                    Log.w("RemoteAssetsRepository", "未找到资产: $assetId，返回缓存的附加费用")
                    return@flow
                }
                
                // A non-numeric or missing cloudRecordId ends the flow with only the first
                // emission.
                val assetServerId = cachedAsset.cloudRecordId?.toIntOrNull()
                if (assetServerId == null) {
                    Log.w("RemoteAssetsRepository", "资产 $assetId 还没有服务器ID (cloudRecordId: ${cachedAsset.cloudRecordId})，返回缓存的附加费用")
                    return@flow
                }
                
                // 确保使用 String 类型的 assetId（Asset 的 id 字段）
                val actualAssetId = cachedAsset.id
                val actualLocalId = cachedAsset.localId
                Log.d("RemoteAssetsRepository", "获取附加费用: assetId=$assetId, serverId=$assetServerId, asset.id=$actualAssetId")
                
                // Queried by the numeric server id, for example cloudRecordId "17" gives
                // getExtraCosts(17).
                val response = assetsApi.getExtraCosts(assetServerId)
                if (response.success) {
                    // 转换为本地格式，使用 Asset 的 id 作为 assetId
                    val extraCosts = response.data.map { convertServerExtraCostToExtraCost(it, actualAssetId) }
                    
                    // 更新缓存（使用多个键来支持查询：actualAssetId, localId, cloudRecordId）
                    val currentMap = _cachedExtraCosts.value.toMutableMap()
                    // Because the asset was found by matching assetId against these fields, the
                    // caller's key is always one of the keys written here.
                    currentMap[actualAssetId] = extraCosts
                    if (actualLocalId != null) {
                        currentMap[actualLocalId] = extraCosts
                    }
                    if (cachedAsset.cloudRecordId != null) {
                        currentMap[cachedAsset.cloudRecordId!!] = extraCosts
                    }
                    _cachedExtraCosts.value = currentMap
                    
                    // This is the second and last emission. On success=false nothing more is
                    // emitted.
                    emit(extraCosts)
                } else {
                    Log.e("RemoteAssetsRepository", "获取附加费用失败: success=false")
                }
            } catch (e: CancellationException) {
                // 协程取消是正常现象（组件重组导致），不需要记录错误日志
                Log.d("RemoteAssetsRepository", "获取附加费用协程被取消（组件重组），使用缓存数据")
            } catch (e: retrofit2.HttpException) {
                // As in deleteAsset, a failure while reading the error body leaves only the status
                // code in the log.
                val errorBody = try {
                    e.response()?.errorBody()?.string()
                } catch (ex: Exception) {
                    null
                }
                
                Log.e("RemoteAssetsRepository", "获取附加费用异常: HTTP ${e.code()}, 响应: $errorBody", e)
            } catch (e: Exception) {
                // CompositionCancellationException 和其他取消异常不记录错误日志
                val isCompositionCancellation = e::class.simpleName?.contains("CompositionCancellation") == true
                // Exceptions whose class name contains that text, and cancellations, end the flow
                // without an error log. In every catch branch, collectors keep only the first
                // emission.
                if (!isCompositionCancellation && e !is CancellationException) {
                    Log.e("RemoteAssetsRepository", "获取附加费用异常", e)
                }
            }
        }
    }
    
    /**
     * The suspend counterpart of the flow version. It returns the server list when it can, and
     * otherwise the best cached list it can find. Network errors do not reach the caller.
     */
    override suspend fun getExtraCostsByAssetIdSync(assetId: String): List<ExtraCost> {
        try {
            // 检查是否已登录
            val token = tokenManager.getTokenSync()
            if (token == null) {
                Log.w("RemoteAssetsRepository", "未登录，尝试从缓存返回附加费用")
                // 尝试从缓存中返回
                var cached = _cachedExtraCosts.value[assetId]
                // When logged out, it first looks up the key directly, then looks up the asset and
                // tries its id, localId and cloudRecordId keys in that order.
                if (cached == null) {
                    // 尝试通过 asset 查找
                    val cachedAsset = _cachedAssets.value.find { 
                        it.id == assetId || it.localId == assetId || it.cloudRecordId == assetId 
                    }
                    if (cachedAsset != null) {
                        cached = _cachedExtraCosts.value[cachedAsset.id] 
                            ?: _cachedExtraCosts.value[cachedAsset.localId]
                            ?: cachedAsset.cloudRecordId?.let { _cachedExtraCosts.value[it] }
                    }
                }
                return cached ?: emptyList()
            }
            
            // 先尝试从缓存中查找 asset 来获取 serverId
            val cachedAsset = _cachedAssets.value.find { it.id == assetId || it.cloudRecordId == assetId }
                ?: _cachedAssets.value.find { it.localId == assetId }
            
            // Without a cached asset, only the exact key the caller passed is tried.
            if (cachedAsset == null) {
                Log.w("RemoteAssetsRepository", "未找到资产: $assetId，尝试从缓存返回附加费用")
                // 尝试从缓存中返回
                val cached = _cachedExtraCosts.value[assetId]
                return cached ?: emptyList()
            }
            
            // 首先检查缓存中是否有这个 asset 的附加费用（即使 assetId 不同，也可能缓存了）
            var cached = _cachedExtraCosts.value[cachedAsset.id]
            // The fallback is worked out before the server call, so it can be returned when there
            // is no server id or when the server reports success=false.
            if (cached == null) {
                cached = cachedAsset.localId?.let { _cachedExtraCosts.value[it] }
                if (cached == null) {
                    cached = cachedAsset.cloudRecordId?.let { _cachedExtraCosts.value[it] }
                }
            }
            
            val assetServerId = cachedAsset.cloudRecordId?.toIntOrNull()
            if (assetServerId == null) {
                Log.w("RemoteAssetsRepository", "资产 $assetId 还没有服务器ID (cloudRecordId: ${cachedAsset.cloudRecordId})，返回缓存的附加费用")
                return cached ?: emptyList()
            }
            
            // 确保使用 String 类型的 assetId（Asset 的 id 字段）
            val actualAssetId = cachedAsset.id
            val actualLocalId = cachedAsset.localId
            Log.d("RemoteAssetsRepository", "获取附加费用: assetId=$assetId, serverId=$assetServerId, asset.id=$actualAssetId, asset.localId=$actualLocalId")
            
            // An HttpException or any other exception thrown here goes to the catch blocks below.
            val response = assetsApi.getExtraCosts(assetServerId)
            
            if (response.success) {
                // 转换为本地格式，使用 Asset 的 id 作为 assetId
                val extraCosts = response.data.map { convertServerExtraCostToExtraCost(it, actualAssetId) }
                
                // 更新缓存（使用多个键来支持查询：actualAssetId, assetId, localId, cloudRecordId）
                val currentMap = _cachedExtraCosts.value.toMutableMap()
                // Written under all three identifiers, like the flow version, so later lookups by
                // any of them hit the cache.
                currentMap[actualAssetId] = extraCosts
                if (actualLocalId != null) {
                    currentMap[actualLocalId] = extraCosts
                }
                if (cachedAsset.cloudRecordId != null) {
                    currentMap[cachedAsset.cloudRecordId!!] = extraCosts
                }
                // 也保存原始传入的 assetId（如果不同）
                if (assetId != actualAssetId && assetId != actualLocalId && assetId != cachedAsset.cloudRecordId) {
                    currentMap[assetId] = extraCosts
                }
                _cachedExtraCosts.value = currentMap
                
                Log.d("RemoteAssetsRepository", "获取附加费用成功: 数量=${extraCosts.size}, 缓存键=$actualAssetId")
                // The returned list is the one just stored, so a caller that writes it back under
                // the same keys changes nothing.
                return extraCosts
            } else {
                Log.e("RemoteAssetsRepository", "获取附加费用失败: success=false")
                // success=false leaves the cache untouched and returns the fallback found earlier.
                return cached ?: emptyList()
            }
        } catch (e: retrofit2.HttpException) {
            // The status code is logged, and the body too when it can be read.
            val errorBody = try {
                e.response()?.errorBody()?.string()
            } catch (ex: Exception) {
                null
            }
            
            Log.e("RemoteAssetsRepository", "获取附加费用异常: HTTP ${e.code()}, 响应: $errorBody", e)
        } catch (e: Exception) {
            // After either catch, the method falls through to the final return. That return only
            // uses the caller's exact key, not the asset's other identifiers.
            Log.e("RemoteAssetsRepository", "获取附加费用异常", e)
        }
        
        // 失败时返回缓存数据
        return _cachedExtraCosts.value[assetId] ?: emptyList()
    }
    
    /**
     * Resolves the asset and its numeric server id, waiting briefly for either if they are
     * missing. It then upserts on the server, applies the result to the cache under every key, and
     * reloads the list from the server. Any failure is logged and rethrown.
     */
    override suspend fun insertExtraCost(extraCost: ExtraCost) {
        try {
            val token = tokenManager.getTokenSync()
            if (token == null) {
                throw IllegalStateException("未登录，无法创建附加费用")
            }
            
            // 首先查找 asset，支持多种查询方式（id, localId, cloudRecordId）
            var asset = _cachedAssets.value.find { it.id == extraCost.assetId }
            if (asset == null) {
                asset = _cachedAssets.value.find { it.localId == extraCost.assetId }
            }
            if (asset == null) {
                asset = _cachedAssets.value.find { it.cloudRecordId == extraCost.assetId }
            }
            
            // 如果找不到 asset，可能是资产还没有保存成功，等待并重试
            if (asset == null) {
                // The wait is bounded. For example, 5 retries × 200 ms means it gives up after
                // about 1000 ms.
                Log.d("RemoteAssetsRepository", "无法立即找到资产: assetId=${extraCost.assetId}，等待并重试...")
                var retryCount = 0
                val maxRetries = 5
                val retryDelayMs = 200L
                
                // The loop only notices changes that other coroutines make to _cachedAssets, such
                // as a running refreshAssets.
                while (asset == null && retryCount < maxRetries) {
                    delay(retryDelayMs)
                    asset = _cachedAssets.value.find { 
                        it.id == extraCost.assetId || it.localId == extraCost.assetId || it.cloudRecordId == extraCost.assetId 
                    }
                    retryCount++
                }
                
                if (asset == null) {
                    Log.e("RemoteAssetsRepository", "在 ${maxRetries * retryDelayMs}ms 后仍然无法找到资产: assetId=${extraCost.assetId}")
                    throw IllegalStateException("资产可能还未保存完成，请稍后再试。附加费用名称: ${extraCost.name}")
                }
                
                Log.d("RemoteAssetsRepository", "在重试后找到资产: ${asset.name}")
            }
            
            // 如果找到了 asset，但还没有服务器ID，等待并重试获取 cloudRecordId
            var assetServerId = asset.cloudRecordId?.toIntOrNull()
            // Waits up to 10 × 500 ms = 5000 ms for cloudRecordId, which is filled in when another
            // coroutine updates the cached asset.
            if (assetServerId == null) {
                Log.d("RemoteAssetsRepository", "资产 ${asset.name} 还没有 cloudRecordId，等待服务器响应...")
                // 等待最多 5 秒，每 500ms 检查一次
                var retryCount = 0
                val maxRetries = 10
                val retryDelayMs = 500L
                
                while (assetServerId == null && retryCount < maxRetries) {
                    delay(retryDelayMs)
                    // Matched on id or localId because the cloudRecordId being waited for is not
                    // known yet.
                    val refreshedAsset = _cachedAssets.value.find { 
                        it.id == asset.id || it.localId == asset.localId 
                    }
                    assetServerId = refreshedAsset?.cloudRecordId?.toIntOrNull()
                    retryCount++
                }
                
                if (assetServerId == null) {
                    Log.w("RemoteAssetsRepository", "资产 ${asset.name} 在 ${maxRetries * retryDelayMs}ms 后仍然没有 cloudRecordId")
                    throw IllegalStateException("资产尚未同步到服务器，无法创建附加费用。请稍后重试。")
                }
                
                Log.d("RemoteAssetsRepository", "资产 ${asset.name} 已获取 cloudRecordId: $assetServerId")
            }
            
            // A caller-supplied updatedAt is kept. Otherwise the current time is used, and the
            // same value goes into both the request and the cache.
            val extraCostWithUpdatedAt = extraCost.copy(updatedAt = extraCost.updatedAt ?: Clock.System.now())
            
            // 直接调用 API，成功后再更新缓存
            val request = ExtraCostUpsertRequest(
                localId = extraCostWithUpdatedAt.localId,
                name = extraCostWithUpdatedAt.name,
                amount = extraCostWithUpdatedAt.amount,
                costDate = extraCostWithUpdatedAt.date.toString(),
                note = extraCostWithUpdatedAt.note,
                updatedAt = extraCostWithUpdatedAt.updatedAt.toString()
            )
            
            // The request carries the cost's localId, and the delete path later uses that field to
            // find the matching server record.
            val response = assetsApi.upsertExtraCost(assetServerId, request)
            
            if (response.success) {
                // 保存成功后，更新本地缓存
                // 使用 asset 的 id（String 类型）作为 assetId，这样 UI 层可以正确查询
                // 同时保留原始传入的 assetId（可能是 localId 或 cloudRecordId）作为额外的查询键
                val actualAssetId = asset.id
                val currentMap = _cachedExtraCosts.value.toMutableMap()
                // Inside the list under asset.id, an existing cost with the same localId is
                // replaced. Otherwise the cost is appended. In both cases its assetId is rewritten
                // to asset.id.
                val currentList = currentMap[actualAssetId]?.toMutableList() ?: mutableListOf()
                val existingIndex = currentList.indexOfFirst { 
                    it.localId == extraCostWithUpdatedAt.localId 
                }
                
                if (existingIndex >= 0) {
                    currentList[existingIndex] = extraCostWithUpdatedAt.copy(assetId = actualAssetId)
                } else {
                    currentList.add(extraCostWithUpdatedAt.copy(assetId = actualAssetId))
                }
                
                // 使用多个键来支持查询：asset.id, asset.localId, asset.cloudRecordId
                currentMap[actualAssetId] = currentList
                if (asset.localId != null) {
                    currentMap[asset.localId] = currentList
                }
                if (asset.cloudRecordId != null) {
                    currentMap[asset.cloudRecordId!!] = currentList
                }
                // The caller's key is added too, so a cost created with a localId or cloudRecordId
                // can be read back by that key.
                if (extraCost.assetId != actualAssetId) {
                    currentMap[extraCost.assetId] = currentList
                }
                _cachedExtraCosts.value = currentMap
                
                // 重新从服务器获取列表，确保数据同步
                // 使用 getExtraCostsByAssetIdSync 来刷新，传入 asset.id
                try {
                    // This call catches its own errors. If it cannot reach the server, it returns
                    // the list cached under actualAssetId, which is the optimistic list written
                    // just above.
                    val refreshedList = getExtraCostsByAssetIdSync(actualAssetId)
                    // 更新缓存，使用多个键支持查询
                    val finalMap = _cachedExtraCosts.value.toMutableMap()
                    finalMap[actualAssetId] = refreshedList
                    if (asset.localId != null) {
                        finalMap[asset.localId] = refreshedList
                    }
                    if (asset.cloudRecordId != null) {
                        finalMap[asset.cloudRecordId!!] = refreshedList
                    }
                    if (extraCost.assetId != actualAssetId) {
                        finalMap[extraCost.assetId] = refreshedList
                    }
                    _cachedExtraCosts.value = finalMap
                } catch (e: Exception) {
                    Log.w("RemoteAssetsRepository", "刷新附加费用列表失败，使用乐观更新数据", e)
                    // 即使刷新失败，也保留乐观更新的数据
                }
            } else {
                // With success=false the cache has not been touched. The outer handler logs and
                // rethrows this exception.
                throw IllegalStateException("创建附加费用失败")
            }
        } catch (e: Exception) {
            Log.e("RemoteAssetsRepository", "创建附加费用异常", e)
            throw e
        }
    }
    
    /**
     * Uses the same path as insertExtraCost, including the waits and the server upsert by localId.
     */
    override suspend fun updateExtraCost(extraCost: ExtraCost) {
        // 更新附加费用 = 创建或更新
        insertExtraCost(extraCost)
    }
    
    /**
     * Looks up the server record that matches the cost's localId and deletes it on the server. In
     * every outcome the cost is removed from each cached list. When no server record can be found,
     * it returns without an error.
     */
    override suspend fun deleteExtraCost(extraCost: ExtraCost) {
        // 定义从缓存中移除附加费用的辅助函数
        // The same list is cached under several keys (see _cachedExtraCosts), so each is cleaned.
        fun removeFromCache() {
            // An entry is removed if either its localId or its id matches. Keys stay in the map
            // even when their list becomes empty.
            _cachedExtraCosts.value = _cachedExtraCosts.value.mapValues { (_, currentList) ->
                currentList.filter { it.localId != extraCost.localId && it.id != extraCost.id }
            }
        }
        
        try {
            val token = tokenManager.getTokenSync()
            if (token == null) {
                throw IllegalStateException("未登录，无法删除附加费用")
            }
            
            // 先找到对应的资产
            val asset = _cachedAssets.value.find { it.id == extraCost.assetId }
                ?: _cachedAssets.value.find { it.localId == extraCost.assetId }
            
            // This lookup checks only id and localId, not cloudRecordId, so a cost filed under a
            // cloudRecordId key takes this branch.
            if (asset == null) {
                Log.w("RemoteAssetsRepository", "无法找到资产: assetId=${extraCost.assetId}，从缓存中移除附加费用")
                removeFromCache()
                return
            }
            
            val assetServerId = asset.cloudRecordId?.toIntOrNull()
            if (assetServerId == null) {
                Log.w("RemoteAssetsRepository", "资产 ${asset.name} 还没有 cloudRecordId，从缓存中移除附加费用")
                removeFromCache()
                return
            }
            
            // 获取附加费用列表，找到对应的服务器ID
            val response = assetsApi.getExtraCosts(assetServerId)
            // A server success=false here throws, and the catch below still removes the cost from
            // the cache.
            if (!response.success) {
                throw IllegalStateException("无法获取附加费用列表")
            }
            
            // Uses the same rule as convertServerExtraCostToExtraCost: local_id, or the server id
            // as text when local_id is missing.
            val serverExtraCost = response.data.find { 
                (it.local_id ?: it.id?.toString()) == extraCost.localId 
            }
            
            // If no server record matches, the cost is treated as already gone and only dropped
            // locally.
            if (serverExtraCost?.id == null) {
                Log.w("RemoteAssetsRepository", "无法找到附加费用的服务器ID，从缓存中移除: localId=${extraCost.localId}")
                removeFromCache()
                return
            }
            
            // 从服务器删除
            val deleteResponse = assetsApi.deleteExtraCost(assetServerId, serverExtraCost.id)
            
            // The server id returned by the list call is the one used for the delete.
            if (deleteResponse.success) {
                // 从本地缓存中删除
                removeFromCache()
            } else {
                throw IllegalStateException("删除附加费用失败")
            }
        } catch (e: Exception) {
            // On every failure, including not being logged in, the cost is removed from the cache
            // before the exception is rethrown.
            Log.e("RemoteAssetsRepository", "删除附加费用异常", e)
            // 发生异常时，尝试从缓存中移除
            try {
                removeFromCache()
            } catch (ex: Exception) {
                Log.e("RemoteAssetsRepository", "从缓存中移除附加费用失败", ex)
            }
            throw e
        }
    }
    
    /**
     * The same cost can appear under several keys. flatten and find return the first copy, and all
     * copies carry the same id and localId.
     */
    override suspend fun deleteExtraCostById(id: String) {
        // 从缓存中查找
        val extraCost = _cachedExtraCosts.value.values.flatten().find { it.id == id }
        if (extraCost != null) {
            deleteExtraCost(extraCost)
        }
    }
    
    // ========== 辅助方法 ==========
    
    /**
     * 从服务器刷新资产列表
     */
    suspend fun refreshAssets() {
        // Errors are logged and not rethrown, so callers such as deleteAsset carry on with the
        // cache as it was.
        try {
            val token = tokenManager.getTokenSync()
            // When logged out, this returns at once and leaves the cache untouched.
            if (token == null) {
                return // 不登录，不刷新
            }
            
            // On success=false nothing in the cache changes.
            val response = assetsApi.getAssets()
            if (response.success) {
                // Each conversion gives every server asset a new random id. The merge below keeps
                // the cached id for assets already present.
                val serverAssets = response.data.map { convertServerAssetToAsset(it) }
                
                // 与现有缓存合并，保持本地比云端更新的数据
                val currentList = _cachedAssets.value.toMutableList()
                // Server entries are matched to cached ones by localId only. An asset the server
                // sends without local_id takes its server id as localId, so it matches on every
                // refresh.
                val serverMap = serverAssets.associateBy { it.localId }
                
                // 更新已有项
                for (i in currentList.indices) {
                    // Cached entries are visited in order, and each is paired with the server
                    // entry that has the same localId.
                    val local = currentList[i]
                    val server = serverMap[local.localId]
                    if (server != null) {
                        // 云端不比本地旧时使用云端数据
                        if (server.updatedAt >= local.updatedAt) {
                            // The server copy wins when it is at least as new. For example, server
                            // 10:05 against local 10:00 takes the server data with the local id.
                            // Equal timestamps also go to the server.
                            currentList[i] = server.copy(id = local.id)
                        } else {
                            // 本地更新，但需要更新 cloudRecordId
                            if (server.cloudRecordId != null && local.cloudRecordId == null) {
                                // When the local copy is newer, only a missing cloudRecordId is
                                // filled in, so later calls can reach the server with it.
                                currentList[i] = local.copy(cloudRecordId = server.cloudRecordId)
                            }
                        }
                    }
                }
                
                // 添加云端新增的项
                for (server in serverAssets) {
                    // Server assets with an unseen localId are appended with their freshly
                    // generated id.
                    if (currentList.none { it.localId == server.localId }) {
                        currentList.add(server)
                    }
                }
                
                // 移除云端已删除的项（只移除那些已同步到服务器的项）
                val serverLocalIds = serverMap.keys
                // Removes only cached assets that carry a cloudRecordId and whose localId the
                // server did not send. An asset still waiting for its first upload (no
                // cloudRecordId) survives the refresh.
                currentList.removeAll { 
                    !serverLocalIds.contains(it.localId) && 
                    it.cloudRecordId != null // 只移除已同步到服务器的项
                }
                
                // A single assignment, so collectors see the whole merged list at once.
                _cachedAssets.value = currentList
            }
        } catch (e: Exception) {
            Log.e("RemoteAssetsRepository", "刷新资产列表异常", e)
        }
    }
    
    /**
     * 转换服务端 Asset 到本地 Asset
     */
    private fun convertServerAssetToAsset(serverAsset: com.dorvomex.assets.ld.data.api.model.ServerAsset): Asset {
        // 如果服务器没有返回 local_id，用服务器 id 作为稳定标识
        val localId = serverAsset.local_id ?: serverAsset.id?.toString() ?: java.util.UUID.randomUUID().toString()
        // 确保 iconName 不为空
        val iconName = serverAsset.icon_name ?: "icon_01"
        
        // 添加日志，记录从服务器获取的 iconName
        if (serverAsset.local_id != null) {
            // Logged only when the server sent local_id. Assets whose localId comes from the
            // server id or a UUID are not logged.
            Log.d("RemoteAssetsRepository", "服务器返回资产: name=${serverAsset.name}, icon_name=$iconName, local_id=${serverAsset.local_id}")
        }
        
        // Instant.parse throws on a malformed updated_at. In refreshAssets that aborts the whole
        // merge. A bad price falls back to 0.0, and a bad purchase date falls back to today.
        return Asset(
            // 本地 id 使用随机 UUID
            id = java.util.UUID.randomUUID().toString(),
            name = serverAsset.name,
            price = serverAsset.price.toDoubleOrNull() ?: 0.0,
            purchaseDate = parseServerDate(serverAsset.purchase_date) ?: getToday(),
            createdAt = Clock.System.now(),
            updatedAt = Instant.parse(serverAsset.updated_at),
            iconName = iconName,
            isActive = serverAsset.is_active == 1,
            retireDate = parseServerDate(serverAsset.retire_date),
            resalePrice = serverAsset.resale_price?.toDoubleOrNull(),
            isFavorite = serverAsset.is_favorite == 1,
            note = serverAsset.note ?: "",
            dailyPrice = serverAsset.daily_price?.toDoubleOrNull(),
            // 重要：将服务器的 id 字段保存到 cloudRecordId，用于后续 API 调用
            cloudRecordId = serverAsset.cloud_record_id ?: serverAsset.id?.toString(),
            categoryId = serverAsset.category_id,
            isUsageCount = serverAsset.is_usage_count == 1,
            usageCount = serverAsset.usage_count,
            warrantyDate = parseServerDate(serverAsset.warranty_date),
            localId = localId
        )
    }
    
    /**
     * 转换服务端 ExtraCost 到本地 ExtraCost
     */
    private fun convertServerExtraCostToExtraCost(serverExtraCost: com.dorvomex.assets.ld.data.api.model.ServerExtraCost, assetId: String): ExtraCost {
        // 如果服务器没有返回 local_id，用服务器 id 作为稳定标识
        val localId = serverExtraCost.local_id ?: serverExtraCost.id?.toString() ?: java.util.UUID.randomUUID().toString()
        // Reuses the id of a cached cost with the same localId under this assetId, so repeated
        // loads keep ids stable. Only a cost seen for the first time gets a new UUID.
        return ExtraCost(
            // 本地 id：已缓存的同一费用沿用原 id，否则使用随机 UUID
            id = _cachedExtraCosts.value[assetId]?.find { it.localId == localId }?.id ?: java.util.UUID.randomUUID().toString(),
            assetId = assetId,
            name = serverExtraCost.name,
            amount = serverExtraCost.amount.toDoubleOrNull() ?: 0.0,
            date = parseServerDate(serverExtraCost.cost_date) ?: getToday(),
            note = serverExtraCost.note ?: "",
            localId = localId,
            updatedAt = Instant.parse(serverExtraCost.updated_at)
        )
    }
    
    /**
     * 解析服务器日期字符串
     */
    private fun parseServerDate(dateString: String?): LocalDate? {
        // Null, empty and whitespace-only strings all give null without attempting a parse.
        if (dateString == null || dateString.isBlank()) return null
        return try {
            // A string containing "T" is read as a full instant, for example with a trailing Z.
            // Anything else must be a plain ISO date such as 2020-01-31.
            if (dateString.contains("T")) {
                val instant = Instant.parse(dateString)
                // Date-time strings are converted in the device's zone, as getToday is.
                instant.toLocalDateTime(TimeZone.currentSystemDefault()).date
            } else {
                // Throws for other formats, and the catch below turns that into null.
                LocalDate.parse(dateString)
            }
        } catch (e: Exception) {
            // Parse failures are logged and give null, so callers apply their own default or leave
            // the field empty.
            Log.e("RemoteAssetsRepository", "解析日期字符串失败: $dateString", e)
            null
        }
    }
    
    /**
     * 获取今天的日期
     */
    private fun getToday(): LocalDate {
        // The current instant is converted to a date in the device's zone. The same instant can
        // therefore give different dates on devices in different zones.
        val todayInstant = Clock.System.now()
        // Today is taken in the device's zone.
        val timeZone = TimeZone.currentSystemDefault()
        return todayInstant.toLocalDateTime(timeZone).date
    }
}
