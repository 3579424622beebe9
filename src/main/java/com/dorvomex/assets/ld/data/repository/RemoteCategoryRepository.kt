/*
 * Keeps an in-memory list of categories that mirrors the server. refreshCategories fills the list,
 * and every lookup reads from it. Insert and update send an upsert keyed by localId, patch the
 * cached list at once, then launch a background refresh so the list moves toward what the server
 * holds. Delete refreshes first, resolves the numeric server id from a fresh server list, then
 * calls the delete endpoint. Without a token, reads return null or do nothing, while writes throw.
 */
package com.dorvomex.assets.ld.data.repository

import android.content.Context
import android.util.Log
import com.dorvomex.assets.ld.data.api.ApiModule
import com.dorvomex.assets.ld.data.api.model.CategoryUpsertRequest
import com.dorvomex.assets.ld.data.api.model.ServerCategory
import com.dorvomex.assets.ld.data.model.Category
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import java.util.UUID

/**
 * 远程分类Repository实现
 * 使用完全远程模式：所有操作直接通过API调用服务器
 */
class RemoteCategoryRepository(private val context: Context) : CategoryRepositoryInterface {
    
    /**
     * Both collaborators are created once, when the repository is constructed, from the context
     * passed in.
     */
    private val assetsApi = ApiModule.createAssetsApi(context)
    private val tokenManager = ApiModule.getTokenManager(context)
    
    // 内存缓存，避免频繁网络请求
    private val _cachedCategories = MutableStateFlow<List<Category>>(emptyList())
    
    /**
     * Returns the read-only StateFlow straight away, so the first collector may see emptyList()
     * before the launched refresh publishes the server list. The scope is created on the spot and
     * tied to no lifecycle. Every call made while the list is empty launches another refresh,
     * including when the server really has no categories.
     */
    override fun getAllCategories(): Flow<List<Category>> {
        // 返回缓存的分类列表，如果缓存为空则立即刷新
        if (_cachedCategories.value.isEmpty()) {
            // 立即触发刷新，确保第一次查询能获取数据
            kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO).launch {
                refreshCategories()
            }
        }
        return _cachedCategories.asStateFlow()
    }
    
    /**
     * The id is assigned on the client, so it is only ever resolved against the cache. The network
     * is touched only on a cache miss, and any exception becomes null.
     */
    override suspend fun getCategoryById(id: String): Category? {
        return try {
            // 检查认证状态
            val token = tokenManager.getTokenSync()
            // A missing token returns null even when the category is already cached.
            if (token == null) {
                return null
            }
            
            // 先尝试从缓存获取
            val cached = _cachedCategories.value.find { it.id == id }
            if (cached != null) {
                return cached
            }
            
            // 缓存未命中，刷新缓存
            refreshCategories()
            // refreshCategories keeps the id of each category it already held, so only an id that
            // no cached category ever had stays unmatched.
            _cachedCategories.value.find { it.id == id }
        } catch (e: Exception) {
            Log.e("RemoteCategoryRepository", "获取分类详情异常", e)
            // 远程模式：网络失败时返回null，不抛出异常
            null
        }
    }
    
    /**
     * Does no token check and no refresh, so a localId not yet in the cache gives null.
     */
    override suspend fun getCategoryByLocalId(localId: String): Category? {
        // 从缓存中查找
        return _cachedCategories.value.find { it.localId == localId }
    }
    
    /**
     * Requires a token. A null localId is replaced by a fresh UUID, and that UUID is both sent to
     * the server and used to find the cache slot. updatedAt is sent as ISO-8601 text via
     * Instant.toString, the form Instant.parse reads back during a refresh.
     */
    override suspend fun insertCategory(category: Category) {
        try {
            val token = tokenManager.getTokenSync()
            if (token == null) {
                throw IllegalStateException("未登录，无法创建分类")
            }
            
            // 确保数据有效性：生成缺失的字段
            val localId = category.localId ?: UUID.randomUUID().toString()
            val updatedAt = category.updatedAt ?: Clock.System.now()
            
            val request = CategoryUpsertRequest(
                localId = localId,
                name = category.name,
                icon = category.icon,
                updatedAt = updatedAt.toString()
            )
            
            val response = assetsApi.upsertCategory(request)
            
            // Throwing here happens before the cache is touched, so a rejected upsert leaves the
            // cached list unchanged.
            if (!response.success) {
                throw IllegalStateException("创建分类失败")
            }
            
            // 更新缓存
            val updatedCategory = response.id?.let {
                // When the response has no id, the category is cached with the localId and
                // updatedAt that were sent, but without a cloudRecordId.
                category.copy(
                    localId = localId,
                    updatedAt = updatedAt,
                    cloudRecordId = it.toString()
                )
            } ?: category.copy(localId = localId, updatedAt = updatedAt)
            val currentCategories = _cachedCategories.value.toMutableList()
            // The cache is matched on the localId that was sent, generated when the caller had none.
            val index = currentCategories.indexOfFirst { it.localId == localId }
            // An existing entry with the same localId is replaced in place, and otherwise the
            // category is appended at the end.
            if (index >= 0) {
                currentCategories[index] = updatedCategory
            } else {
                currentCategories.add(updatedCategory)
            }
            // Assigning a new list, rather than mutating the old one, is what lets collectors of
            // getAllCategories observe the change.
            _cachedCategories.value = currentCategories
            
            // 刷新缓存（最终一致性）
            kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO).launch {
                // This refresh runs after the method has returned and may overwrite the optimistic
                // entry with the server's copy. The entry keeps its id because the conversion
                // matches on localId.
                refreshCategories()
            }
        } catch (e: Exception) {
            Log.e("RemoteCategoryRepository", "创建分类异常", e)
            // The exception is logged and rethrown unchanged, so callers see the original type and
            // message.
            throw e
        }
    }
    
    /**
     * Unlike insert, updatedAt is always set to now, ignoring category.updatedAt. When the
     * response has no id, the cloudRecordId already on the category is kept.
     */
    override suspend fun updateCategory(category: Category) {
        try {
            val token = tokenManager.getTokenSync()
            if (token == null) {
                throw IllegalStateException("未登录，无法更新分类")
            }
            
            // 确保local_id不为null
            val localId = category.localId ?: UUID.randomUUID().toString()
            val updatedAt = Clock.System.now()
            
            val request = CategoryUpsertRequest(
                localId = localId,
                name = category.name,
                icon = category.icon,
                updatedAt = updatedAt.toString()
            )
            
            val response = assetsApi.upsertCategory(request)
            
            if (!response.success) {
                throw IllegalStateException("更新分类失败")
            }
            
            // 更新缓存
            val updatedCategory = category.copy(
                localId = localId,
                cloudRecordId = response.id?.toString() ?: category.cloudRecordId,
                updatedAt = updatedAt
            )
            val currentCategories = _cachedCategories.value.toMutableList()
            val index = currentCategories.indexOfFirst { it.localId == localId }
            if (index >= 0) {
                currentCategories[index] = updatedCategory
            } else {
                currentCategories.add(updatedCategory)
            }
            _cachedCategories.value = currentCategories
            
            // 刷新缓存（最终一致性）
            kotlinx.coroutines.CoroutineScope(kotlinx.coroutines.Dispatchers.IO).launch {
                refreshCategories()
            }
        } catch (e: Exception) {
            Log.e("RemoteCategoryRepository", "更新分类异常", e)
            throw e
        }
    }
    
    /**
     * Steps run in a fixed order: token check, refresh, existence check in the cache, fetch of the
     * server list to obtain the numeric id, then the delete call. Each step that finds nothing
     * removes the entry from the cache and returns normally.
     */
    override suspend fun deleteCategory(category: Category) {
        try {
            val token = tokenManager.getTokenSync()
            if (token == null) {
                throw IllegalStateException("未登录，无法删除分类")
            }
            
            // 先刷新缓存，确保获取最新的分类列表
            Log.d("RemoteCategoryRepository", "删除分类前刷新列表: localId=${category.localId}")
            // refreshCategories swallows its own failures, so the checks below may run against a
            // stale cache.
            refreshCategories()
            
            // 检查分类是否存在
            val cachedCategory = _cachedCategories.value.find { it.localId == category.localId }
            // A category absent after the refresh is treated as already deleted, and no delete
            // request is sent.
            if (cachedCategory == null) {
                Log.w("RemoteCategoryRepository", "分类不存在于服务器，从缓存中删除: localId=${category.localId}")
                // 从缓存中移除
                _cachedCategories.value = _cachedCategories.value.filter { it.localId != category.localId }
                return
            }
            
            // 通过API获取分类列表，找到对应的服务器ID
            val categoriesResponse = assetsApi.getCategories()
            
            if (!categoriesResponse.success) {
                throw IllegalStateException("无法获取分类列表")
            }
            
            // 根据localId找到对应的分类ID
            val serverCategory = categoriesResponse.data.find { (it.local_id ?: it.id?.toString()) == category.localId }
            
            // The match uses the same fallback as the conversion (local_id, else the server id as
            // text), so a category whose localId came from the server id still matches.
            if (serverCategory == null || serverCategory.id == null) {
                Log.w("RemoteCategoryRepository", "无法找到分类的服务器ID，从缓存中删除: localId=${category.localId}")
                // 从缓存中移除
                _cachedCategories.value = _cachedCategories.value.filter { it.localId != category.localId }
                return
            }
            
            // The null check above lets serverCategory.id be used as a non-null Int here.
            val categoryId: Int = serverCategory.id
            Log.d("RemoteCategoryRepository", "删除分类: localId=${category.localId}, serverId=$categoryId")
            
            // 使用分类ID直接删除
            try {
                // The cache entry is removed only after the server reports success.
                val deleteResponse = assetsApi.deleteCategory(categoryId)
                
                if (!deleteResponse.success) {
                    throw IllegalStateException("删除分类失败: 服务器返回失败")
                }
                
                // 从缓存中移除
                _cachedCategories.value = _cachedCategories.value.filter { it.localId != category.localId }
                
                Log.d("RemoteCategoryRepository", "删除分类成功: ${category.name}")
            } catch (e: retrofit2.HttpException) {
                // Reading the error body can itself throw, so it is guarded. The body is used only
                // in the log line.
                val errorBody = try {
                    e.response()?.errorBody()?.string()
                } catch (ex: Exception) {
                    null
                }
                
                Log.e("RemoteCategoryRepository", "删除分类HTTP错误: ${e.code()}, 响应: $errorBody", e)
                
                // 404 counts as already deleted: the entry is removed and the method returns
                // normally. 401 and 403, 500, and every other code each throw an
                // IllegalStateException with their own message.
                when (e.code()) {
                    401, 403 -> throw IllegalStateException("无权限删除分类")
                    404 -> {
                        // 404错误：分类不存在，从缓存中删除
                        Log.w("RemoteCategoryRepository", "分类不存在，从缓存中删除: localId=${category.localId}")
                        _cachedCategories.value = _cachedCategories.value.filter { it.localId != category.localId }
                    }
                    500 -> throw IllegalStateException("服务器错误，请稍后重试")
                    else -> throw IllegalStateException("删除失败: HTTP ${e.code()}")
                }
            }
        } catch (e: IllegalStateException) {
            // IllegalStateExceptions raised above pass through with their messages intact. Any
            // other exception is only logged and then replaced by a new IllegalStateException that
            // carries its message.
            throw e
        } catch (e: Exception) {
            Log.e("RemoteCategoryRepository", "删除分类异常", e)
            throw IllegalStateException("删除分类失败: ${e.message ?: "未知错误"}")
        }
    }
    
    /**
     * Lookup goes through getCategoryById, which may refresh. When there is no token or no match,
     * the method does nothing and raises no error.
     */
    override suspend fun deleteCategoryById(id: String) {
        val category = getCategoryById(id)
        if (category != null) {
            deleteCategory(category)
        }
    }
    
    /**
     * 刷新分类列表缓存
     */
    suspend fun refreshCategories() {
        // Does nothing without a token. A failed or unsuccessful response leaves the cache as it
        // was, and errors are only logged.
        try {
            val token = tokenManager.getTokenSync()
            if (token == null) {
                return
            }
            
            val response = assetsApi.getCategories()
            
            if (response.success) {
                // 转换为前端的Category模型
                val categories = response.data.map { serverCategory ->
                    convertServerCategoryToCategory(serverCategory)
                }
                // The whole list is replaced, so optimistic entries from insert or update that the
                // server does not return disappear here.
                _cachedCategories.value = categories
            }
        } catch (e: Exception) {
            Log.e("RemoteCategoryRepository", "刷新分类列表异常", e)
        }
    }
    
    /**
     * 转换服务器返回的ServerCategory为前端使用的Category模型
     */
    private fun convertServerCategoryToCategory(serverCategory: ServerCategory): Category {
        // A category already in the cache keeps its id, so ids stay valid across refreshes; a new
        // one gets a random id. A null local_id is replaced by the server id, so it stays the same
        // too. Instant.parse throws on a malformed updated_at, which aborts the whole refresh.
        val localId = serverCategory.local_id ?: serverCategory.id?.toString() ?: UUID.randomUUID().toString()
        // The id lookup scans the cache as it stood before this refresh, since the new list is
        // published only after every category has been converted.
        return Category(
            id = _cachedCategories.value.find { it.localId == localId }?.id ?: UUID.randomUUID().toString(), // 新分类使用临时ID
            name = serverCategory.name,
            icon = serverCategory.icon,
            localId = localId,
            cloudRecordId = serverCategory.id?.toString(),
            updatedAt = Instant.parse(serverCategory.updated_at)
        )
    }
}
