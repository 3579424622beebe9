/*
 * Keeps an in-memory list of wishlist items that mirrors the server's list and serves reads from
 * it, while writes go to the assets API first and then patch that list. refreshWishlistItems is
 * the one path that rebuilds the list wholesale: it fetches the server list, converts each entry
 * and replaces the cached value, which the StateFlow pushes to every collector. Writes and deletes
 * match items by localId, and lookups by id or cloudRecordId. Without a token, lookups by id
 * return null and insert, update and deleteWishlistItem throw, while the flows keep showing
 * whatever is cached.
 */
package com.dorvomex.assets.ld.data.repository

import com.dorvomex.assets.ld.data.api.ApiModule
import com.dorvomex.assets.ld.data.api.AssetsApi
import com.dorvomex.assets.ld.data.api.TokenManager
import com.dorvomex.assets.ld.data.api.model.ServerWishlistItem
import com.dorvomex.assets.ld.data.api.model.WishlistItemUpsertRequest
import com.dorvomex.assets.ld.data.model.WishlistItem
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
import java.util.UUID

/**
 * 基于云端 API 的远程 Wishlist 仓库实现
 * 与 AssetsApi 集成
 */
class RemoteWishlistRepository(
    private val context: android.content.Context
) : WishlistRepositoryInterface {

    private val assetsApi: AssetsApi = ApiModule.createAssetsApi(context)
    /**
     * The token is only checked for presence; no method here passes it to assetsApi.
     */
    private val tokenManager: TokenManager = ApiModule.getTokenManager(context)

    // 内存缓存，用于 Flow 管理
    private val _cachedWishlistItems = MutableStateFlow<List<WishlistItem>>(emptyList())

    /**
     * Returns the read-only view at once. When the cache is empty, a fire-and-forget refresh on a
     * new IO scope fills it later, so collectors first see an empty list and then the server list.
     * An empty server list leaves the cache empty, so in that state each call starts another
     * request.
     */
    override fun getAllWishlistItems(): Flow<List<WishlistItem>> {
        // 如果缓存为空，立即触发一次网络请求
        if (_cachedWishlistItems.value.isEmpty()) {
            kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO).launch {
                refreshWishlistItems()
            }
        }
        // 返回 StateFlow，这样可以立即获取当前值并响应后续更新
        return _cachedWishlistItems.asStateFlow()
    }

    override suspend fun getWishlistItemById(id: String): WishlistItem? {
        // Looks in the cache before the network: a miss triggers one awaited refresh and a second
        // search. A missing token gives null even when the item is cached, and any exception is
        // logged and turned into null.
        return try {
            val token = tokenManager.getTokenSync()
            if (token == null) return null
            
            // 先从缓存中查找（支持按服务器ID或本地ID查找）
            _cachedWishlistItems.value.find { it.id == id || it.cloudRecordId == id }
                ?: run {
                    // 如果缓存中没有，尝试刷新
                    refreshWishlistItems()
                    // The refresh keeps the ids of items the cache already held, so this finds
                    // an item that was cached before as well as one the server sent by its id.
                    _cachedWishlistItems.value.find { it.id == id || it.cloudRecordId == id }
                }
        } catch (e: Exception) {
            android.util.Log.e("RemoteWishlistRepository", "获取心愿单详情异常", e)
            null
        }
    }

    /**
     * Reads the cache only, with no token check and no refresh, so it returns null until a refresh
     * or write has filled the cache.
     */
    override suspend fun getWishlistItemByLocalId(localId: String): WishlistItem? {
        return _cachedWishlistItems.value.find { it.localId == localId }
    }

    override fun getWishlistItemsByAchievedStatus(isAchieved: Boolean): Flow<List<WishlistItem>> {
        // Follows every cache change, and starts the first load as getAllWishlistItems does.
        return getAllWishlistItems().map { allItems -> allItems.filter { it.isAchieved == isAchieved } }
    }

    override suspend fun insertWishlistItem(item: WishlistItem) {
        try {
            val token = tokenManager.getTokenSync()
            if (token == null) {
                throw IllegalStateException("未登录，无法创建心愿单")
            }

            // 确保 updatedAt 已设置
            val itemToSave = item.copy(updatedAt = item.updatedAt ?: Clock.System.now())

            // From here on itemToSave is used, so an updatedAt the caller already set reaches the
            // server unchanged and only a null one becomes now.
            val request = WishlistItemUpsertRequest(
                localId = itemToSave.localId,
                name = itemToSave.name,
                price = itemToSave.price,
                imageName = itemToSave.imageName,
                notes = itemToSave.notes,
                link = itemToSave.link,
                addedDate = itemToSave.addedDate.toString(),
                isAchieved = itemToSave.isAchieved,
                achievedDate = itemToSave.achievedDate?.toString(),
                cloudRecordId = itemToSave.cloudRecordId,
                updatedAt = itemToSave.updatedAt.toString()
            )

            val response = assetsApi.upsertWishlistItem(request)
            if (response.success) {
                // 更新本地缓存中的 cloud_record_id
                val finalItem = if (response.id != null) {
                    // The server id is stored as text; without one, the item keeps the
                    // cloudRecordId it was sent with.
                    itemToSave.copy(cloudRecordId = response.id.toString())
                } else {
                    itemToSave
                }
                
                val currentItems = _cachedWishlistItems.value.toMutableList()
                // Matching by localId makes a repeated insert of the same item replace its cached
                // entry instead of adding a duplicate.
                val index = currentItems.indexOfFirst { it.localId == itemToSave.localId }
                if (index >= 0) {
                    currentItems[index] = finalItem
                } else {
                    currentItems.add(finalItem)
                }
                // A new list is assigned rather than the old one mutated, because the StateFlow
                // emits only a value not equal to its current one.
                _cachedWishlistItems.value = currentItems
                
                // 异步刷新以确保数据一致性
                kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO).launch {
                    // This background refresh later replaces the patched list with the server's
                    // own, so the local patch only covers the gap until it completes; its failures
                    // are logged inside refreshWishlistItems and never reach this caller.
                    refreshWishlistItems()
                }
            } else {
                throw IllegalStateException("创建心愿单失败")
            }
        } catch (e: Exception) {
            // Logged and rethrown unchanged, including the IllegalStateException for a missing
            // token or an unsuccessful response.
            android.util.Log.e("RemoteWishlistRepository", "创建心愿单异常", e)
            throw e
        }
    }

    override suspend fun updateWishlistItem(item: WishlistItem) {
        try {
            val token = tokenManager.getTokenSync()
            if (token == null) {
                throw IllegalStateException("未登录，无法更新心愿单")
            }

            // 确保 updatedAt 已设置
            item.updatedAt = Clock.System.now()

            // Unlike insert, updatedAt is always overwritten with now, and on the caller's object
            // itself, so the passed item keeps the new timestamp even when the request fails.
            val request = WishlistItemUpsertRequest(
                localId = item.localId,
                name = item.name,
                price = item.price,
                imageName = item.imageName,
                notes = item.notes,
                link = item.link,
                addedDate = item.addedDate.toString(),
                isAchieved = item.isAchieved,
                achievedDate = item.achievedDate?.toString(),
                cloudRecordId = item.cloudRecordId,
                updatedAt = item.updatedAt.toString()
            )

            val response = assetsApi.upsertWishlistItem(request)
            if (response.success) {
                // 更新本地缓存中的 cloud_record_id
                val finalItem = if (response.id != null) {
                    // Only the cached copy gets the returned id; the caller's item keeps its old
                    // cloudRecordId.
                    item.copy(cloudRecordId = response.id.toString())
                } else {
                    item
                }
                
                val currentItems = _cachedWishlistItems.value.toMutableList()
                val index = currentItems.indexOfFirst { it.localId == item.localId }
                if (index >= 0) {
                    currentItems[index] = finalItem
                } else {
                    currentItems.add(finalItem)
                }
                _cachedWishlistItems.value = currentItems
                
                // 异步刷新以确保数据一致性
                kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO).launch {
                    refreshWishlistItems()
                }
            } else {
                throw IllegalStateException("更新心愿单失败")
            }
        } catch (e: Exception) {
            android.util.Log.e("RemoteWishlistRepository", "更新心愿单异常", e)
            throw e
        }
    }

    override suspend fun deleteWishlistItem(item: WishlistItem) {
        try {
            val token = tokenManager.getTokenSync()
            if (token == null) {
                throw IllegalStateException("未登录，无法删除心愿单")
            }

            // 先强制刷新列表，确保获取最新的服务器数据
            // 这样可以准确判断心愿单是否在服务器上存在
            android.util.Log.d("RemoteWishlistRepository", "删除心愿单前刷新列表: localId=${item.localId}")
            // The refresh never throws, so if it fails the decision below rests on the stale
            // cache.
            refreshWishlistItems()
            
            // 通过 localId 从最新缓存中查找 item
            val currentItem = _cachedWishlistItems.value.find { it.localId == item.localId }
            // Absent after the refresh means the server has no item with this localId, so the
            // delete finishes locally with no server call.
            if (currentItem == null) {
                android.util.Log.w("RemoteWishlistRepository", "心愿单不存在于服务器，从缓存中删除: localId=${item.localId}")
                // 从本地缓存中删除
                val currentItems = _cachedWishlistItems.value.toMutableList()
                currentItems.removeAll { it.localId == item.localId }
                _cachedWishlistItems.value = currentItems
                return
            }

            // The server id is taken from the raw response rather than from cloudRecordId, which
            // may hold cloud_record_id instead. An HttpException here is outside the inner catch
            // and gets wrapped by the outer one.
            val wishlistResponse = assetsApi.getWishlist()
            if (!wishlistResponse.success) {
                throw IllegalStateException("无法获取心愿单列表")
            }

            // 通过 local_id 查找对应的服务器 ID
            val serverItem = wishlistResponse.data.find { (it.local_id ?: it.id?.toString()) == item.localId }
            // A match with no id cannot be deleted on the server, so it is handled like a missing
            // item.
            val itemId = serverItem?.id
            if (serverItem == null || itemId == null) {
                android.util.Log.w("RemoteWishlistRepository", "无法找到心愿单的服务器ID，从缓存中删除: localId=${item.localId}")
                // 从本地缓存中删除
                val currentItems = _cachedWishlistItems.value.toMutableList()
                currentItems.removeAll { it.localId == item.localId }
                _cachedWishlistItems.value = currentItems
                return
            }

            android.util.Log.d("RemoteWishlistRepository", "删除心愿单: localId=${item.localId}, serverId=$itemId")
            
            try {
                val response = assetsApi.deleteWishlistItem(itemId)
                if (response.success) {
                    // 更新本地缓存
                    val currentItems = _cachedWishlistItems.value.toMutableList()
                    currentItems.removeAll { it.localId == item.localId }
                    _cachedWishlistItems.value = currentItems
                    android.util.Log.d("RemoteWishlistRepository", "删除心愿单成功: ${item.name}")
                } else {
                    // Not an HttpException, so it skips the inner catch and the outer catch
                    // rethrows it unchanged.
                    throw IllegalStateException("删除心愿单失败: 服务器返回失败")
                }
            } catch (e: retrofit2.HttpException) {
                // 处理特定的HTTP错误码
                val errorBody = try {
                    // The error body is only for the log, so a failure to read it just gives null.
                    e.response()?.errorBody()?.string()
                } catch (ex: Exception) {
                    null
                }
                android.util.Log.e("RemoteWishlistRepository", "删除心愿单HTTP错误: ${e.code()}, 响应: $errorBody", e)
                
                when (e.code()) {
                    // 404 counts as already deleted: the entry is dropped and the method returns
                    // normally, as when another client removed the item between the two fetches.
                    404 -> {
                        // 心愿单不存在，从缓存中删除
                        android.util.Log.w("RemoteWishlistRepository", "心愿单不存在，从缓存中删除: localId=${item.localId}")
                        val currentItems = _cachedWishlistItems.value.toMutableList()
                        currentItems.removeAll { it.localId == item.localId }
                        _cachedWishlistItems.value = currentItems
                    }
                    // Every code other than 404 throws, and these exceptions leave through the
                    // outer catch unchanged.
                    401, 403 -> {
                        throw IllegalStateException("无权限删除心愿单")
                    }
                    500 -> {
                        throw IllegalStateException("服务器错误，请稍后重试")
                    }
                    else -> {
                        throw IllegalStateException("删除失败: HTTP ${e.code()}")
                    }
                }
            }
        } catch (e: IllegalStateException) {
            // Must stay above the general catch so messages built above are not wrapped twice;
            // coroutine cancellation, a subclass of IllegalStateException, also passes through
            // unwrapped.
            throw e
        } catch (e: Exception) {
            android.util.Log.e("RemoteWishlistRepository", "删除心愿单异常", e)
            // Any other Exception, such as a network error, is logged and wrapped, so callers see
            // only IllegalStateException.
            throw IllegalStateException("删除心愿单失败: ${e.message ?: "未知错误"}")
        }
    }

    override suspend fun deleteWishlistItemById(id: String) {
        // No token, an unknown id or a failed lookup make this a silent no-op, while a found item
        // goes through the full delete and can throw.
        val item = getWishlistItemById(id)
        if (item != null) {
            deleteWishlistItem(item)
        }
    }

    /**
     * 刷新心愿单列表（从云端获取最新数据）
     */
    suspend fun refreshWishlistItems() {
        try {
            // Without a token the cache is left untouched and the call returns silently.
            val token = tokenManager.getTokenSync()
            if (token == null) {
                return
            }

            val response = assetsApi.getWishlist()
            if (response.success) {
                // Conversion runs before the cache is replaced, so each id lookup sees the
                // previous list. A single failure, such as an updated_at that Instant.parse
                // rejects, aborts the whole refresh and keeps the old cache, as an unsuccessful
                // response does.
                val wishlistItems = response.data.map { item ->
                    convertServerWishlistItemToWishlistItem(item)
                }
                // Replaces the cache entirely: locally patched items absent from this response
                // disappear.
                _cachedWishlistItems.value = wishlistItems
            }
        } catch (e: Exception) {
            // Only logged, so callers cannot tell a failed refresh from a successful one.
            android.util.Log.e("RemoteWishlistRepository", "刷新心愿单列表异常", e)
        }
    }

    /**
     * 将服务器 WishlistItem 转换为 WishlistItem
     */
    private fun convertServerWishlistItemToWishlistItem(serverItem: ServerWishlistItem): WishlistItem {
        // Items sent without a local_id take their server id as localId, so insert, update and
        // delete match them by localId across refreshes. A cached item keeps its id.
        val localId = serverItem.local_id ?: serverItem.id?.toString() ?: UUID.randomUUID().toString()
        // A price of abc becomes 0.0 and 12.50 becomes 12.5; isAchieved is true only for
        // is_achieved exactly 1, so 0 or 2 read as false.
        return WishlistItem(
            id = _cachedWishlistItems.value.find { it.localId == localId }?.id ?: UUID.randomUUID().toString(), // 新项使用新的本地ID
            name = serverItem.name,
            price = serverItem.price.toDoubleOrNull() ?: 0.0,
            imageName = serverItem.image_name ?: "icon_01",
            addedDate = parseServerDate(serverItem.added_date) ?: getToday(),
            updatedAt = Instant.parse(serverItem.updated_at),
            isAchieved = serverItem.is_achieved == 1,
            achievedDate = parseServerDate(serverItem.achieved_date),
            notes = serverItem.notes,
            link = serverItem.link,
            cloudRecordId = serverItem.cloud_record_id ?: serverItem.id?.toString(),
            localId = localId
        )
    }

    /**
     * 解析服务器返回的日期字符串
     */
    private fun parseServerDate(dateString: String?): LocalDate? {
        // Whitespace-only strings count as blank; addedDate then falls back to today and
        // achievedDate stays null.
        if (dateString == null || dateString.isBlank()) return null
        
        return try {
            // A T marks a full timestamp, reduced to its UTC date. Example: 01:00 at offset +08:00
            // is 17:00 UTC the day before, so the result is the previous calendar day.
            if (dateString.contains("T")) {
                val instant = Instant.parse(dateString)
                instant.toLocalDateTime(TimeZone.UTC).date
            } else {
                LocalDate.parse(dateString)
            }
        } catch (e: Exception) {
            // Parse failures are logged and reported as null, never thrown.
            android.util.Log.e("RemoteWishlistRepository", "解析日期字符串失败: $dateString", e)
            null
        }
    }

    /**
     * 获取今天的日期
     */
    private fun getToday(): LocalDate {
        // Uses the device zone, unlike the UTC dates above, so near midnight a fallback added date
        // can differ by a day from one taken off a server timestamp.
        val now = Clock.System.now()
        val localDateTime = now.toLocalDateTime(
            try {
                TimeZone.of(java.util.TimeZone.getDefault().id)
            } catch (e: Exception) {
                // Used when kotlinx-datetime rejects the Java zone id.
                TimeZone.UTC
            }
        )
        return localDateTime.date
    }
}
