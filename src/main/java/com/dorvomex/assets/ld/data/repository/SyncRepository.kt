/*
 * Runs a two-way sync of assets, categories and wishlist items between the local DAOs and a remote
 * sync API. sync() reads the token and the stored cursor from tokenManager, collects local rows
 * changed since that cursor plus every recorded asset deletion, and sends them in one SyncRequest.
 * On a successful reply it merges the server rows back through applyServerUpdates, which deletes,
 * inserts or updates per type by comparing updatedAt, and then stores the server's lastSyncAt as
 * the next cursor. The convert methods turn local models into camelCase DTOs, and the applyServer
 * methods map server rows (snake_case fields, 1/0 flags, string prices) into models. The
 * DeletedAssetDao table is shared state: deletions are sent from it on every sync and checked
 * against it before any server asset is recreated.
 */
package com.dorvomex.assets.ld.data.repository

import android.content.Context
import android.util.Log

import com.dorvomex.assets.ld.data.api.ApiModule
import com.dorvomex.assets.ld.data.api.SyncApi
import com.dorvomex.assets.ld.data.api.TokenManager
import com.dorvomex.assets.ld.data.api.model.AssetSyncDto
import com.dorvomex.assets.ld.data.api.model.CategorySyncDto
import com.dorvomex.assets.ld.data.api.model.DeletedIds
import com.dorvomex.assets.ld.data.api.model.ExtraCostSyncDto
import com.dorvomex.assets.ld.data.api.model.ServerAsset
import com.dorvomex.assets.ld.data.api.model.ServerCategory
import com.dorvomex.assets.ld.data.api.model.ServerExtraCost
import com.dorvomex.assets.ld.data.api.model.ServerSyncData
import com.dorvomex.assets.ld.data.api.model.ServerWishlistItem
import com.dorvomex.assets.ld.data.api.model.SyncData
import com.dorvomex.assets.ld.data.api.model.SyncRequest
import com.dorvomex.assets.ld.data.api.model.WishlistItemSyncDto
import com.dorvomex.assets.ld.data.database.AssetDao
import com.dorvomex.assets.ld.data.database.CategoryDao
import com.dorvomex.assets.ld.data.database.DeletedAssetDao
import com.dorvomex.assets.ld.data.database.ExtraCostDao
import com.dorvomex.assets.ld.data.database.WishlistDao
import com.dorvomex.assets.ld.data.model.Asset
import com.dorvomex.assets.ld.data.model.Category
import com.dorvomex.assets.ld.data.model.DeletedAsset
import com.dorvomex.assets.ld.data.model.WishlistItem

import java.util.UUID

import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlinx.serialization.json.Json

import retrofit2.HttpException

/**
 * 同步仓库
 * 负责数据的增量同步和合并
 */
class SyncRepository(
        private val context: Context,
        private val assetDao: AssetDao,
        private val categoryDao: CategoryDao,
        private val wishlistDao: WishlistDao,
        private val extraCostDao: ExtraCostDao,
        private val deletedAssetDao: DeletedAssetDao
) {
    /**
     * Both collaborators are built from the Context once, when the repository is constructed.
     * tokenManager supplies the login token and also reads, saves and clears the lastSyncAt cursor
     * that sets the sync window.
     */
    private val syncApi: SyncApi = ApiModule.createSyncApi(context)
    private val tokenManager: TokenManager = ApiModule.getTokenManager(context)

    /**
     * 执行同步
     * @param forceFullSync 是否强制全量同步（清除 lastSyncAt，容错机制）
     * 同步策略：
     * 1. 推送本地新增和修改的数据到服务器
     * 2. 接收服务器新增和修改的数据
     * 3. 合并数据（根据 updatedAt 判断）
     */
    suspend fun sync(forceFullSync: Boolean = false): SyncResult {
        // Every failure inside this try becomes a SyncResult.Error instead of propagating: the
        // validation throws below, DAO errors rethrown by collectLocalChanges, parse errors during
        // the merge and HTTP errors. The cursor is saved only on the success path, so a failed run
        // leaves it unchanged and the next run covers the same window again.
        return try {
            // 检查是否已登录
            val token = tokenManager.getTokenSync()
            // The token value is not used further here. A missing token ends the sync before any
            // local data is read or any request is sent.
            if (token == null) {
                return SyncResult.Error("未登录，无法同步")
            }

            // 容错机制：如果强制全量同步，清除 lastSyncAt
            val lastSyncAt =
                    if (forceFullSync) {
                        Log.d("SyncRepository", "强制全量同步，清除 lastSyncAt")
                        // With a forced sync the stored cursor is cleared, not only ignored for
                        // this run. The request then carries lastSyncAt = null and the local
                        // queries start from the epoch.
                        tokenManager.clearLastSyncAt()
                        null
                    } else {
                        // When a cursor is stored, it is the string the server returned in an
                        // earlier successful response.
                        tokenManager.getLastSyncAt()
                    }
            // 如果 lastSyncAt 为 null，使用一个很早的时间戳（1970-01-01 00:00:00），确保同步所有数据
            val sinceTimestamp =
                    if (lastSyncAt != null) {
                        // A stored value that Instant.parse cannot read throws here. The run then
                        // ends as an Error before anything is collected or sent.
                        Instant.parse(lastSyncAt)
                    } else {
                        // Epoch zero as the lower bound makes the since-queries cover every row,
                        // so a first or forced sync uploads the whole local data set.
                        Instant.fromEpochMilliseconds(0L)
                    }

            // From here two values travel separately. sinceTimestamp filters local rows, while the
            // raw lastSyncAt string goes into the request unchanged and is null when none is
            // stored or the sync is forced.
            Log.d(
                    "SyncRepository",
                    "同步参数: forceFullSync=$forceFullSync, lastSyncAt=$lastSyncAt, sinceTimestamp=$sinceTimestamp"
            )

            // 收集本地新增和修改的数据
            val localChanges = collectLocalChanges(sinceTimestamp)

            // 收集需要同步到服务器的删除记录
            val deletedIds = collectDeletedIds(sinceTimestamp)

            // 构建同步请求
            val syncRequest =
                    SyncRequest(
                            lastSyncAt = lastSyncAt,
                            data =
                                    SyncData(
                                            assets = localChanges.assets,
                                            categories = localChanges.categories,
                                            wishlistItems = localChanges.wishlistItems,
                                            extraCosts = localChanges.extraCosts,
                                            deletedIds = deletedIds
                                    )
                    )
            
            // 详细诊断：打印同步请求信息
            Log.d("SyncRepository", "同步请求详情:")
            // These logs read from syncRequest, the object actually sent. The counts are what
            // collectLocalChanges kept after dropping invalid rows, and deletedIds is the list
            // built by collectDeletedIds, not the empty DeletedIds inside localChanges.
            Log.d("SyncRepository", "  lastSyncAt: ${syncRequest.lastSyncAt ?: "null"}")
            Log.d("SyncRepository", "  assets: ${syncRequest.data.assets.size}")
            Log.d("SyncRepository", "  categories: ${syncRequest.data.categories.size}")
            Log.d("SyncRepository", "  wishlistItems: ${syncRequest.data.wishlistItems.size}")
            Log.d("SyncRepository", "  extraCosts: ${syncRequest.data.extraCosts.size}")
            Log.d("SyncRepository", "  deletedIds.assets: ${syncRequest.data.deletedIds.assets.size}")
            if (syncRequest.data.deletedIds.assets.isNotEmpty()) {
                Log.d("SyncRepository", "  删除的资产ID列表:")
                syncRequest.data.deletedIds.assets.forEachIndexed { index, id ->
                    Log.d("SyncRepository", "    删除[$index]: localId=$id")
                }
            }
            // Each asset DTO is checked again here even though collectLocalChanges already filters
            // blank fields. A blank localId or updatedAt here throws, which aborts the whole sync
            // as an Error before the network call instead of skipping only that asset.
            syncRequest.data.assets.forEachIndexed { index, asset ->
                Log.d("SyncRepository", "  资产[$index]: name=${asset.name}")
                Log.d("SyncRepository", "    localId: '${asset.localId}' (长度: ${asset.localId.length}, 是否为空: ${asset.localId.isBlank()})")
                Log.d("SyncRepository", "    updatedAt: '${asset.updatedAt}' (长度: ${asset.updatedAt.length}, 是否为空: ${asset.updatedAt.isBlank()})")
                // 确保关键字段不为空
                if (asset.localId.isBlank() || asset.updatedAt.isBlank()) {
                    Log.e("SyncRepository", "  错误：资产[$index] 缺少必填字段！localId为空=${asset.localId.isBlank()}, updatedAt为空=${asset.updatedAt.isBlank()}")
                    throw IllegalStateException("资产[$index] 缺少必填字段")
                }
            }
            
            // 测试序列化：检查完整的请求JSON
            try {
                // This Json instance is used only to build a preview for the log. The request that
                // is actually sent is serialized by syncApi, not by this instance.
                val json = Json {
                    // With encodeDefaults set, properties that still hold their default values are
                    // written too; kotlinx.serialization leaves them out otherwise. This lets the
                    // key checks below see them.
                    encodeDefaults = true // 关键：确保所有字段都被序列化，包括必需字段
                    ignoreUnknownKeys = true
                }
                // take(500) only bounds the log line. The key checks below scan the full
                // serialized string.
                val requestJson = json.encodeToString(SyncRequest.serializer(), syncRequest)
                Log.d("SyncRepository", "  完整请求序列化结果 (前500字符): ${requestJson.take(500)}")
                // 检查是否包含localId和updatedAt字段
                if (syncRequest.data.assets.isNotEmpty()) {
                    // The test matches the quoted key anywhere in the whole request JSON, not once
                    // per asset. A missing key is only logged and does not stop the sync.
                    val hasLocalId = requestJson.contains("\"localId\"")
                    val hasUpdatedAt = requestJson.contains("\"updatedAt\"")
                    if (!hasLocalId) {
                        Log.e("SyncRepository", "  错误：序列化后的JSON缺少localId字段！")
                    }
                    if (!hasUpdatedAt) {
                        Log.e("SyncRepository", "  错误：序列化后的JSON缺少updatedAt字段！")
                    }
                }
            } catch (e: Exception) {
                // A serialization failure is logged and rethrown. The outer catch then turns it
                // into an Error before any network call.
                Log.e("SyncRepository", "  序列化测试失败", e)
                throw e
            }

            // 调用同步接口
            val response = syncApi.sync(syncRequest)

            // When the server reports success = false, the result is an Error carrying its
            // message. No local rows are changed and the cursor is not advanced, so the same local
            // changes are collected again next time.
            if (response.success) {
                // 应用服务器返回的数据
                val serverData = response.data
                // A successful reply with null data skips only the merge step. The cursor is still
                // saved below.
                if (serverData != null) {
                    Log.d("SyncRepository", "服务器返回数据:")
                    Log.d("SyncRepository", "  资产数量: ${serverData.assets.size}")
                    Log.d("SyncRepository", "  分类数量: ${serverData.categories.size}")
                    Log.d("SyncRepository", "  心愿单数量: ${serverData.wishlistItems.size}")
                    if (serverData.assets.isNotEmpty()) {
                        // Index 0 is safe here because the enclosing check confirms the list is
                        // not empty.
                        val firstAsset = serverData.assets[0]
                        Log.d("SyncRepository", "  第一个资产示例: name=${firstAsset.name}, id=${firstAsset.id}, local_id=${firstAsset.local_id}, cloud_record_id=${firstAsset.cloud_record_id}")
                    }
                    // The merge runs after the push. A row changed on both sides is decided inside
                    // applyServerUpdates by comparing its updatedAt with the server's updated_at.
                    applyServerUpdates(serverData)
                } else {
                    Log.w("SyncRepository", "服务器返回的 data 为 null，可能没有需要同步的数据")
                }

                // 保存同步时间戳
                response.lastSyncAt?.let { tokenManager.saveLastSyncAt(it) }

                // 删除记录保留，不立即清除，以便下次同步时仍能识别已删除的数据
                Log.d("SyncRepository", "同步成功，保留删除记录以便下次同步")

                // By this point the cursor has been replaced only if the response carried
                // lastSyncAt; with null the previous cursor stays. Deletion records are not
                // cleared on this path, so collectDeletedIds sends all of them again on every
                // later sync.
                SyncResult.Success("同步成功")
            } else {
                // Falls back to a generic failure message when the server gives none.
                val errorMsg = response.message ?: "同步失败"
                Log.e("SyncRepository", "同步失败: $errorMsg")
                SyncResult.Error(errorMsg)
            }
        } catch (e: HttpException) {
            // 尝试读取错误响应体
            val errorBody =
                    try {
                        // The error body is a one-shot stream and reading it can itself fail. Any
                        // such failure is swallowed so the HTTP code is still reported.
                        e.response()?.errorBody()?.string()
                    } catch (ex: Exception) {
                        null
                    }
            Log.e("SyncRepository", "HTTP错误: ${e.code()}, 响应: $errorBody", e)
            // The returned message holds only the HTTP code and the exception message. The
            // response body appears only in the log.
            SyncResult.Error("同步失败: HTTP ${e.code()} ${e.message ?: "服务器错误"}")
        } catch (e: Exception) {
            // This catch covers everything except HTTP errors: DAO failures, timestamp parse
            // errors during the merge, and the validation and serialization throws above.
            e.printStackTrace()
            Log.e("SyncRepository", "同步异常", e)
            SyncResult.Error("同步失败: ${e.message ?: e.javaClass.simpleName}")
        }
    }

    /**
     * 收集本地新增和修改的数据
     */
    private suspend fun collectLocalChanges(sinceTimestamp: Instant): SyncData {
        // 收集资产数据
        val assets =
                try {
                    // Each collection has its own try. A DAO failure for one type is logged and
                    // rethrown, so the sync ends as an Error and lastSyncAt does not move past
                    // changes that were never sent.
                    val allAssets = assetDao.getAssetsNeedingSync(sinceTimestamp)
                    Log.d("SyncRepository", "找到 ${allAssets.size} 个需要同步的资产 (sinceTimestamp: $sinceTimestamp)")
                    // mapNotNull drops an asset whose DTO cannot be built or fails validation, so
                    // one bad row is logged and skipped without failing the sync. Only an
                    // exception from the DAO query itself reaches the outer catch.
                    allAssets.mapNotNull { asset ->
                        try {
                            // 检查 localId 是否为空，如果为空则跳过
                            if (asset.localId.isBlank()) {
                                // A skipped row is not marked in any way. It is queried and
                                // skipped again on each sync for as long as its localId stays
                                // blank and the query still returns it.
                                Log.e("SyncRepository", "资产 ${asset.id} (${asset.name}) 的 localId 为空，跳过同步")
                                return@mapNotNull null
                            }
                            // convertAssetToSyncDto can throw IllegalStateException. The catch
                            // below turns that into a skipped row.
                            val dto = convertAssetToSyncDto(asset)
                            // 验证 DTO 是否有效
                            if (dto.localId.isBlank() || dto.updatedAt.isBlank()) {
                                // The same rule holds for every collected type: a DTO goes out
                                // only with both localId and updatedAt non-blank.
                                Log.e("SyncRepository", "资产 ${asset.id} 转换后的DTO缺少必填字段，跳过同步")
                                return@mapNotNull null
                            }
                            dto
                        } catch (e: Exception) {
                            Log.e("SyncRepository", "转换资产 ${asset.id} 失败", e)
                            null
                        }
                    }
                } catch (e: Exception) {
                    Log.e("SyncRepository", "收集资产更改失败", e)
                    throw e
                }

        // 收集分类数据
        val categories =
                try {
                    // Categories use getCategoriesUpdatedSince, a different DAO query from the
                    // assets' getAssetsNeedingSync. Which rows each one returns is decided in the
                    // DAO.
                    val allCategories = categoryDao.getCategoriesUpdatedSince(sinceTimestamp)
                    allCategories.mapNotNull { category ->
                        try {
                            // 检查 localId 是否为空，如果为空则跳过
                            if (category.localId.isNullOrBlank()) {
                                // Category.localId is nullable, so isNullOrBlank is used here
                                // where assets and wishlist items use isBlank.
                                Log.e("SyncRepository", "分类 ${category.id} (${category.name}) 的 localId 为空，跳过同步")
                                return@mapNotNull null
                            }
                            // A thrown conversion is caught below and the category is skipped, the
                            // same as for assets.
                            val dto = convertCategoryToSyncDto(category)
                            // 验证 DTO 是否有效
                            if (dto.localId.isBlank() || dto.updatedAt.isBlank()) {
                                Log.e("SyncRepository", "分类 ${category.id} 转换后的DTO缺少必填字段，跳过同步")
                                return@mapNotNull null
                            }
                            dto
                        } catch (e: Exception) {
                            Log.e("SyncRepository", "转换分类 ${category.id} 失败", e)
                            null
                        }
                    }
                } catch (e: Exception) {
                    Log.e("SyncRepository", "收集分类更改失败", e)
                    throw e
                }

        // 收集心愿单数据
        val wishlistItems =
                try {
                    // Wishlist items follow the same pattern: the query failure is rethrown, and
                    // per-row failures skip the item.
                    val allItems = wishlistDao.getWishlistItemsUpdatedSince(sinceTimestamp)
                    allItems.mapNotNull { item ->
                        try {
                            // 检查 localId 是否为空，如果为空则跳过
                            if (item.localId.isBlank()) {
                                Log.e("SyncRepository", "心愿单 ${item.id} (${item.name}) 的 localId 为空，跳过同步")
                                return@mapNotNull null
                            }
                            val dto = convertWishlistItemToSyncDto(item)
                            // 验证 DTO 是否有效
                            if (dto.localId.isBlank() || dto.updatedAt.isBlank()) {
                                Log.e("SyncRepository", "心愿单 ${item.id} 转换后的DTO缺少必填字段，跳过同步")
                                return@mapNotNull null
                            }
                            dto
                        } catch (e: Exception) {
                            Log.e("SyncRepository", "转换心愿单 ${item.id} 失败", e)
                            null
                        }
                    }
                } catch (e: Exception) {
                    Log.e("SyncRepository", "收集心愿单更改失败", e)
                    throw e
                }

        // 额外费用暂不收集
        val extraCosts = emptyList<ExtraCostSyncDto>()

        // sync takes only the assets, categories and wishlistItems lists from this result and
        // supplies deletedIds from collectDeletedIds. extraCosts is always an empty list.
        return SyncData(
                assets = assets,
                categories = categories,
                wishlistItems = wishlistItems,
                extraCosts = extraCosts,
                deletedIds = DeletedIds()
        )
    }

    /**
     * 收集需要同步到服务器的删除ID列表
     */
    private suspend fun collectDeletedIds(sinceTimestamp: Instant): DeletedIds {
        // Unlike local changes, a failure here is swallowed. The sync then continues with no
        // deletions instead of ending as an Error.
        val deletedAssets =
                try {
                    // 收集所有删除的资产ID，不按时间戳过滤；sinceTimestamp 仅用于日志
                    val allDeleted = deletedAssetDao.getDeletedAssetsSince(Instant.fromEpochMilliseconds(0L))
                    Log.d("SyncRepository", "查询删除记录: sinceTimestamp=$sinceTimestamp, 总删除记录数=${allDeleted.size}")
                    allDeleted.forEachIndexed { index, deleted ->
                        Log.d("SyncRepository", "  删除记录[$index]: localId=${deleted.localId}, deletedAt=${deleted.deletedAt}")
                    }
                    // Every stored deletion record goes out on every run. For example, with 3
                    // records stored, all 3 are sent after any cursor value, because nothing on
                    // the success path removes them.
                    allDeleted.map { it.localId }
                } catch (e: Exception) {
                    Log.e("SyncRepository", "收集删除的资产ID失败", e)
                    emptyList()
                }
        Log.d("SyncRepository", "找到 ${deletedAssets.size} 个需要同步删除的资产ID")
        if (deletedAssets.isNotEmpty()) {
            deletedAssets.forEachIndexed { index, id ->
                Log.d("SyncRepository", "  删除的资产ID[$index]: $id")
            }
        }

        // Only assets have deletion tracking here. The category, wishlist and extra-cost lists are
        // always empty.
        return DeletedIds(
                assets = deletedAssets,
                categories = emptyList(),
                wishlistItems = emptyList(),
                extraCosts = emptyList()
        )
    }

    /**
     * 清除已同步的删除记录
     */
    private suspend fun clearSyncedDeletions(deletedIds: DeletedIds) {
        try {
            // deleteDeletedAssets receives localIds, matching how collectDeletedIds builds the
            // asset list from DeletedAsset.localId.
            if (deletedIds.assets.isNotEmpty()) {
                deletedAssetDao.deleteDeletedAssets(deletedIds.assets)
                Log.d("SyncRepository", "清除了 ${deletedIds.assets.size} 个已同步的删除记录")
            }
        } catch (e: Exception) {
            // Failures are logged and not rethrown, so a caller cannot tell whether the records
            // were removed.
            Log.e("SyncRepository", "清除删除记录失败", e)
        }
    }

    /**
     * 应用服务器返回的更新（包括新增和修改）
     * 使用时间戳进行合并：服务器时间戳更晚的覆盖本地，本地时间戳更晚的保持本地
     */
    private suspend fun applyServerUpdates(serverData: ServerSyncData) {
        // Order matters: server deletions run first and write deletion records.
        // applyServerAssetUpdate reads that table, so a returned asset whose local_id is also on
        // the server's deletion list is skipped rather than recreated.
        Log.d("SyncRepository", "开始应用服务器更新:")
        Log.d("SyncRepository", "  服务器返回 ${serverData.assets.size} 个资产")
        Log.d("SyncRepository", "  服务器返回 ${serverData.categories.size} 个分类")
        Log.d("SyncRepository", "  服务器返回 ${serverData.wishlistItems.size} 个心愿单")
        Log.d("SyncRepository", "  服务器返回 ${serverData.deletedIds.assets.size} 个删除的资产ID")

        // 先处理删除记录：从服务器返回的删除列表中删除本地资产
        if (serverData.deletedIds.assets.isNotEmpty()) {
            // Server deletions are keyed by localId. An id with no matching local asset is
            // ignored, and no deletion record is written for it.
            Log.d("SyncRepository", "  服务器要求删除 ${serverData.deletedIds.assets.size} 个资产")
            serverData.deletedIds.assets.forEach { localId ->
                val asset = assetDao.getAssetByLocalId(localId)
                // The DeletedAsset row is written before the asset is removed, so this localId is
                // reported back on the next sync and blocks re-creation from later server
                // responses. Its deletedAt is the local current time, not a server time.
                if (asset != null) {
                    // 记录删除到本地删除记录表
                    deletedAssetDao.insertDeletedAsset(
                        DeletedAsset(
                            localId = asset.localId,
                            deletedAt = Clock.System.now()
                        )
                    )
                    // 从资产表中删除
                    assetDao.deleteAsset(asset)
                    Log.d("SyncRepository", "  删除资产: localId=$localId, name=${asset.name}")
                }
            }
        }

        // 处理资产更新（新增和修改）
        serverData.assets.forEachIndexed { index, serverAsset ->
            Log.d("SyncRepository", "  处理服务器资产[$index]: name=${serverAsset.name}, local_id=${serverAsset.local_id}, id=${serverAsset.id}, cloud_record_id=${serverAsset.cloud_record_id}")
            // Each asset is merged on its own. An exception here, for example from a malformed
            // updated_at, stops the remaining rows, and rows already handled in this call are not
            // rolled back here.
            applyServerAssetUpdate(serverAsset)
        }

        // 处理分类更新（新增和修改）
        serverData.categories.forEach { serverCategory ->
            applyServerCategoryUpdate(serverCategory)
        }

        // 处理心愿单更新（新增和修改）
        serverData.wishlistItems.forEach { serverWishlistItem ->
            applyServerWishlistItemUpdate(serverWishlistItem)
        }

        // 额外费用暂不应用
        serverData.extraCosts.forEach { serverExtraCost: ServerExtraCost ->
        }
    }

    /**
     * 将本地资产转换为同步 DTO
     */
    private fun convertAssetToSyncDto(asset: Asset): AssetSyncDto {
        // 确保 localId 不为空，如果为空则生成一个新的
        val localId =
                if (asset.localId.isBlank()) {
                    // The new UUID goes only into the DTO and is not written back to the Asset
                    // row.
                    val newLocalId = UUID.randomUUID().toString()
                    Log.w(
                            "SyncRepository",
                            "资产 ${asset.id} 的 localId 为空，生成新的: $newLocalId"
                    )
                    newLocalId
                } else {
                    asset.localId
                }
        // 确保 updatedAt 不为空
        val updatedAt =
                try {
                    // formatInstant is Instant.toString, which gives ISO-8601 in UTC. If it
                    // throws, the current time is sent in place of the row's own timestamp.
                    formatInstant(asset.updatedAt)
                } catch (e: Exception) {
                    Log.e("SyncRepository", "资产 ${asset.id} 的 updatedAt 格式化失败", e)
                    formatInstant(Clock.System.now())
                }

        // 确保所有必填字段都不为空
        if (localId.isBlank()) {
            // These throws happen only if the values above came out blank. They are caught per row
            // in collectLocalChanges, and the asset is skipped.
            throw IllegalStateException("资产 ${asset.id} 的 localId 不能为空")
        }
        if (updatedAt.isBlank()) {
            throw IllegalStateException("资产 ${asset.id} 的 updatedAt 不能为空")
        }

        // Blank optional strings become null through takeIf. Dates go out as LocalDate.toString,
        // which is the ISO yyyy-MM-dd form.
        return AssetSyncDto(
                localId = localId,
                updatedAt = updatedAt,
                name = asset.name,
                price = asset.price,
                purchaseDate = asset.purchaseDate.toString(),
                isActive = asset.isActive,
                retireDate = asset.retireDate?.toString(),
                resalePrice = asset.resalePrice,
                isFavorite = asset.isFavorite,
                iconName =
                        asset.iconName.takeIf { it.isNotBlank() }, // 确保空字符串转换为null，符合API规范
                dailyPrice = asset.dailyPrice,
                categoryId = asset.categoryId?.takeIf { it.isNotBlank() }, // 确保空字符串转换为null
                cloudRecordId = asset.cloudRecordId?.takeIf { it.isNotBlank() }, // 确保空字符串转换为null
                isUsageCount = asset.isUsageCount,
                usageCount = asset.usageCount,
                warrantyDate = asset.warrantyDate?.toString(),
                note = asset.note.takeIf { it.isNotBlank() } // 确保空字符串转换为null
        )
    }

    /**
     * 将本地分类转换为同步 DTO
     */
    private fun convertCategoryToSyncDto(category: Category): CategorySyncDto {
        // A null or blank localId falls back to a random UUID. A null updatedAt is sent as the
        // current time.
        val localId = category.localId?.takeIf { it.isNotBlank() } ?: UUID.randomUUID().toString()
        val updatedAt = category.updatedAt ?: Clock.System.now()
        val updatedAtStr =
                try {
                    formatInstant(updatedAt)
                } catch (e: Exception) {
                    Log.e("SyncRepository", "分类 ${category.id} 的 updatedAt 格式化失败", e)
                    formatInstant(Clock.System.now())
                }

        // These throws are caught per row in collectLocalChanges, and the category is skipped.
        if (localId.isBlank()) {
            throw IllegalStateException("分类 ${category.id} 的 localId 不能为空")
        }
        if (updatedAtStr.isBlank()) {
            throw IllegalStateException("分类 ${category.id} 的 updatedAt 不能为空")
        }

        // Only name and icon are sent besides the identity and timestamp fields.
        return CategorySyncDto(
                localId = localId,
                updatedAt = updatedAtStr,
                name = category.name,
                icon = category.icon
        )
    }

    /**
     * 将本地心愿单转换为同步 DTO
     */
    private fun convertWishlistItemToSyncDto(item: WishlistItem): WishlistItemSyncDto {
        // 确保 localId 不为空，如果为空则生成一个新的
        val localId =
                if (item.localId.isBlank()) {
                    // As with assets, the generated id exists only in the DTO and is not saved on
                    // the item.
                    val newLocalId = UUID.randomUUID().toString()
                    Log.w(
                            "SyncRepository",
                            "心愿单 ${item.id} 的 localId 为空，生成新的: $newLocalId"
                    )
                    newLocalId
                } else {
                    item.localId
                }
        // 确保 updatedAt 不为空
        val updatedAt =
                try {
                    // If formatting fails, the current time is sent as updatedAt instead.
                    formatInstant(item.updatedAt)
                } catch (e: Exception) {
                    Log.e("SyncRepository", "心愿单 ${item.id} 的 updatedAt 格式化失败", e)
                    formatInstant(Clock.System.now())
                }

        // 确保所有必填字段都不为空
        if (localId.isBlank()) {
            throw IllegalStateException("心愿单 ${item.id} 的 localId 不能为空")
        }
        if (updatedAt.isBlank()) {
            throw IllegalStateException("心愿单 ${item.id} 的 updatedAt 不能为空")
        }

        // imageName, notes, link and cloudRecordId go out as null when blank. addedDate and
        // achievedDate use LocalDate.toString.
        return WishlistItemSyncDto(
                localId = localId,
                updatedAt = updatedAt,
                name = item.name,
                price = item.price,
                imageName = item.imageName.takeIf { it.isNotBlank() }, // 确保空字符串转换为null，符合API规范
                notes = item.notes?.takeIf { it.isNotBlank() }, // 确保空字符串转换为null
                link = item.link?.takeIf { it.isNotBlank() }, // 确保空字符串转换为null
                addedDate = item.addedDate.toString(),
                isAchieved = item.isAchieved,
                achievedDate = item.achievedDate?.toString(),
                cloudRecordId = item.cloudRecordId?.takeIf { it.isNotBlank() } // 确保空字符串转换为null
        )
    }

    /**
     * 应用服务器资产更新（新增和修改）
     * 使用 ServerAsset 类型（从服务器返回的格式）
     * 根据时间戳决定是覆盖还是保持本地（服务器时间戳更晚覆盖，本地时间戳更晚保持本地）
     */
    private suspend fun applyServerAssetUpdate(serverAsset: ServerAsset) {
        // Parsing first means a malformed updated_at throws before any lookup or write for this
        // asset.
        val serverUpdatedAt = Instant.parse(serverAsset.updated_at)
        
        // 首先检查是否在删除列表中（无论是否存在于数据库中）
        val allDeletedAssets = try {
            // All deletion records are read again for every server asset. A read failure is
            // treated as no deletions, so a deleted asset can then be recreated.
            deletedAssetDao.getDeletedAssetsSince(Instant.fromEpochMilliseconds(0L))
        } catch (e: Exception) {
            Log.e("SyncRepository", "  检查删除列表失败", e)
            emptyList()
        }
        
        Log.d("SyncRepository", "  检查资产删除状态: name=${serverAsset.name}, local_id=${serverAsset.local_id}, id=${serverAsset.id}, cloud_record_id=${serverAsset.cloud_record_id}")
        Log.d("SyncRepository", "  当前删除列表中有 ${allDeletedAssets.size} 个删除记录: ${allDeletedAssets.map { it.localId }}")
        
        // The matching steps below fill these in. existingAsset is the row to merge into, and null
        // means insert. localId is the id the stored row will carry. isDuplicate marks a match
        // found only by the second cloudRecordId lookup.
        var existingAsset: Asset? = null
        var localId: String = ""
        var isDuplicate = false

        // 重复检测：
        // 1. 首先通过 local_id 匹配（如果存在）
        // 2. 如果 local_id 不存在，通过 cloud_record_id 匹配
        // 3. 如果都不存在，才创建新资产
        // 优先使用 cloud_record_id，如果为空则使用 id
        val cloudRecordId = serverAsset.cloud_record_id ?: serverAsset.id?.toString()
        
        // Worked cases: with local_id present, the asset is looked up by it and skipped if that id
        // is on the deletion list. With local_id missing and cloud_record_id "abc" or id 42,
        // cloudRecordId is "abc" or "42" and the lookup uses it. With neither present, a fresh
        // UUID is made and the asset is inserted.
        if (serverAsset.local_id != null && serverAsset.local_id.isNotBlank()) {
            // 如果有 local_id，通过 local_id 匹配
            localId = serverAsset.local_id
            existingAsset = assetDao.getAssetByLocalId(serverAsset.local_id)
            Log.d("SyncRepository", "  使用 local_id 匹配: ${serverAsset.local_id}, 找到: ${existingAsset != null}")
            // 检查是否在删除列表中
            if (allDeletedAssets.any { it.localId == localId }) {
                // This check uses the server's local_id and runs even when no local row exists. An
                // asset deleted on this device is therefore not recreated from the server copy.
                Log.w("SyncRepository", "  资产（localId: $localId, name: ${serverAsset.name}）在删除列表中，跳过创建/更新，保持删除状态")
                return
            }
        } else {
            // 如果没有 local_id，通过 cloud_record_id 匹配
            if (cloudRecordId != null) {
                // cloudRecordId prefers the server's cloud_record_id and falls back to its numeric
                // id turned into a string.
                existingAsset = assetDao.getAssetByCloudRecordId(cloudRecordId)
                if (existingAsset != null) {
                    localId = existingAsset.localId
                    Log.d("SyncRepository", "  使用 cloudRecordId 匹配: $cloudRecordId, 找到现有资产，localId: $localId")
                    // 如果通过 cloudRecordId 找到了资产，检查是否在删除列表中
                    if (allDeletedAssets.any { it.localId == localId }) {
                        Log.w("SyncRepository", "  资产（localId: $localId, cloudRecordId: $cloudRecordId, name: ${serverAsset.name}）在删除列表中，跳过创建/更新，保持删除状态")
                        return
                    }
                } else {
                    // 找不到现有资产，需要创建新资产
                    localId = UUID.randomUUID().toString()
                    // No local row carries this cloudRecordId, so a fresh localId is made for the
                    // insert below.
                    Log.d("SyncRepository", "  使用 cloudRecordId 匹配: $cloudRecordId, 未找到，将创建新资产，localId: $localId")
                }
            } else {
                // 如果既没有 local_id，也没有 cloud_record_id，生成新的 localId
                localId = UUID.randomUUID().toString()
                // With no identifier at all, nothing can be matched, and every response that
                // contains this asset leads to a new insert.
                Log.w("SyncRepository", "  所有标识符都为空，生成新的 localId: $localId（可能导致重复）")
            }
        }

        // 如果仍然没有找到，再次通过 cloudRecordId 检查重复
        if (existingAsset == null && cloudRecordId != null) {
            // This is reached when no row has the given local_id, or when the cloudRecordId path
            // found nothing. A hit adopts that row's localId, so the stored row keeps its own id
            // instead of the server's local_id.
            val duplicateAsset = assetDao.getAssetByCloudRecordId(cloudRecordId)
            if (duplicateAsset != null) {
                Log.w("SyncRepository", "  发现重复资产（通过 cloudRecordId: $cloudRecordId），跳过创建，使用现有资产: ${duplicateAsset.localId}")
                existingAsset = duplicateAsset
                localId = duplicateAsset.localId
                isDuplicate = true
            }
        }

        // Insert path: a non-numeric price becomes 0.0, and a missing or unreadable purchase_date
        // becomes today in the system time zone. A flag is true only when it equals 1. createdAt
        // is the local insert time, while updatedAt takes the server value.
        if (existingAsset == null) {
            // 新资产：创建新记录
            val asset = Asset(
                id = UUID.randomUUID().toString(),
                name = serverAsset.name,
                price = serverAsset.price.toDoubleOrNull() ?: 0.0,
                purchaseDate = parseServerDate(serverAsset.purchase_date) ?: getToday(),
                createdAt = Clock.System.now(),
                updatedAt = serverUpdatedAt,
                iconName = serverAsset.icon_name ?: "icon_01",
                isActive = serverAsset.is_active == 1,
                retireDate = parseServerDate(serverAsset.retire_date),
                resalePrice = serverAsset.resale_price?.toDoubleOrNull(),
                isFavorite = serverAsset.is_favorite == 1,
                note = serverAsset.note ?: "",
                dailyPrice = serverAsset.daily_price?.toDoubleOrNull(),
                categoryId = serverAsset.category_id,
                cloudRecordId = cloudRecordId,
                localId = localId,
                isUsageCount = serverAsset.is_usage_count == 1,
                usageCount = serverAsset.usage_count,
                warrantyDate = parseServerDate(serverAsset.warranty_date)
            )
            assetDao.insertAsset(asset)
            Log.d("SyncRepository", "  创建新资产: name=${asset.name}, localId=${asset.localId}, cloudRecordId=${asset.cloudRecordId}")
        } else {
            // 已存在：比较时间戳，决定是否更新（服务器时间戳更晚 = 数据更新，覆盖；本地时间戳更晚 = 本地数据更新，保持本地）
            if (existingAsset.updatedAt < serverUpdatedAt) {
                // 服务器数据更新，更新本地数据
                val asset = existingAsset.copy(
                    name = serverAsset.name,
                    price = serverAsset.price.toDoubleOrNull() ?: existingAsset.price,
                    purchaseDate = parseServerDate(serverAsset.purchase_date) ?: existingAsset.purchaseDate,
                    updatedAt = serverUpdatedAt,
                    iconName = serverAsset.icon_name ?: existingAsset.iconName,
                    isActive = serverAsset.is_active == 1,
                    retireDate = parseServerDate(serverAsset.retire_date),
                    resalePrice = serverAsset.resale_price?.toDoubleOrNull(),
                    isFavorite = serverAsset.is_favorite == 1,
                    note = serverAsset.note ?: "",
                    dailyPrice = serverAsset.daily_price?.toDoubleOrNull(),
                    categoryId = serverAsset.category_id,
                    cloudRecordId = cloudRecordId ?: existingAsset.cloudRecordId,
                    localId = localId,
                    isUsageCount = serverAsset.is_usage_count == 1,
                    usageCount = serverAsset.usage_count,
                    warrantyDate = parseServerDate(serverAsset.warranty_date)
                )
                // The server copy wins only when strictly newer: a local 10:00 against a server
                // 10:05 is overwritten, and equal times keep the local row. On overwrite,
                // retireDate, resalePrice, note, dailyPrice, categoryId and warrantyDate take the
                // server value even when it is null. Price, purchaseDate and iconName keep the
                // local value when the server's cannot be used.
                assetDao.updateAsset(asset)
                if (isDuplicate) {
                    Log.d("SyncRepository", "  更新重复资产: name=${asset.name}")
                } else {
                    Log.d("SyncRepository", "  更新现有资产: name=${asset.name}")
                }
            } else if (!isDuplicate) {
                // 本地数据更新时，若本地缺少 cloudRecordId，则补上服务器的标识
                if (existingAsset.cloudRecordId == null && (serverAsset.cloud_record_id != null || serverAsset.id != null)) {
                    // This is reached when the local copy is as new as or newer than the server's.
                    // Only a missing cloudRecordId is filled in, and updatedAt is not changed. A
                    // duplicate match with older server data changes nothing.
                    val updatedAsset = existingAsset.copy(
                        cloudRecordId = serverAsset.cloud_record_id ?: serverAsset.id?.toString()
                    )
                    assetDao.updateAsset(updatedAsset)
                    Log.d("SyncRepository", "  仅更新 cloudRecordId: ${updatedAsset.cloudRecordId}")
                }
            }
            // 其他情况保持本地数据
        }
    }

    /**
     * 应用服务器资产更新（用于 AssetSyncDto）
     */
    private suspend fun applyAssetUpdate(assetDto: AssetSyncDto) {
        // The same timestamp rule applies here, but for the camelCase AssetSyncDto. Matching is by
        // localId only, with no deletion-list or cloudRecordId checks. Dates are read with
        // LocalDate.parse, which throws on a value that has a time part.
        val existingAsset = assetDao.getAssetByLocalId(assetDto.localId)
        val serverUpdatedAt = Instant.parse(assetDto.updatedAt)

        if (existingAsset != null) {
            // 已存在：比较时间戳，决定是否更新（服务器时间戳更晚 = 数据更新，覆盖；本地时间戳更晚 = 本地数据更新，保持本地）
            if (existingAsset.updatedAt < serverUpdatedAt) {
                // 服务器数据更新，更新本地数据
                val updatedAsset =
                        existingAsset.copy(
                                name = assetDto.name,
                                price = assetDto.price,
                                purchaseDate = assetDto.purchaseDate?.let { LocalDate.parse(it) }
                                                ?: existingAsset.purchaseDate,
                                updatedAt = serverUpdatedAt,
                                iconName = assetDto.iconName ?: existingAsset.iconName,
                                isActive = assetDto.isActive,
                                retireDate = assetDto.retireDate?.let { LocalDate.parse(it) },
                                resalePrice = assetDto.resalePrice,
                                isFavorite = assetDto.isFavorite,
                                note = assetDto.note ?: "",
                                dailyPrice = assetDto.dailyPrice,
                                categoryId = assetDto.categoryId,
                                cloudRecordId = assetDto.cloudRecordId,
                                isUsageCount = assetDto.isUsageCount,
                                usageCount = assetDto.usageCount,
                                warrantyDate = assetDto.warrantyDate?.let { LocalDate.parse(it) }
                        )
                // Equal timestamps leave the local row untouched. Unlike the server path,
                // cloudRecordId is overwritten even with null.
                assetDao.updateAsset(updatedAsset)
            }
        // 如果本地数据更新，保持本地数据
        } else {
            // 新资产：创建新记录
            val newAsset =
                    Asset(
                            id = UUID.randomUUID().toString(),
                            name = assetDto.name,
                            price = assetDto.price,
                            purchaseDate = assetDto.purchaseDate?.let { LocalDate.parse(it) }
                                            ?: getToday(),
                            createdAt = Clock.System.now(),
                            updatedAt = serverUpdatedAt,
                            iconName = assetDto.iconName ?: "icon_01",
                            isActive = assetDto.isActive,
                            retireDate = assetDto.retireDate?.let { LocalDate.parse(it) },
                            resalePrice = assetDto.resalePrice,
                            isFavorite = assetDto.isFavorite,
                            note = assetDto.note ?: "",
                            dailyPrice = assetDto.dailyPrice,
                            categoryId = assetDto.categoryId,
                            cloudRecordId = assetDto.cloudRecordId,
                            localId = assetDto.localId,
                            isUsageCount = assetDto.isUsageCount,
                            usageCount = assetDto.usageCount,
                            warrantyDate = assetDto.warrantyDate?.let { LocalDate.parse(it) }
                    )
            // The insert keeps the DTO's localId, so a later DTO with the same localId updates
            // this row rather than adding another.
            assetDao.insertAsset(newAsset)
        }
    }

    /**
     * 应用服务器分类更新
     * 使用 ServerCategory 类型
     */
    private suspend fun applyServerCategoryUpdate(serverCategory: ServerCategory) {
        // local_id 为空时生成新的 localId
        val localId = serverCategory.local_id ?: UUID.randomUUID().toString()
        // A null local_id becomes a random UUID, so the lookup finds nothing and the category is
        // inserted. A blank but non-null local_id is used as given.
        val existingCategory = categoryDao.getCategoryByLocalId(localId)
        val serverUpdatedAt = Instant.parse(serverCategory.updated_at)
        
        if (existingCategory != null) {
            // 已存在：更新
            val existingUpdatedAt = existingCategory.updatedAt
            // A local row with no updatedAt always loses to the server copy. Otherwise the server
            // wins only when strictly newer.
            if (existingUpdatedAt == null || existingUpdatedAt < serverUpdatedAt) {
                val updatedCategory = existingCategory.copy(
                    name = serverCategory.name,
                    icon = serverCategory.icon,
                    localId = localId,
                    updatedAt = serverUpdatedAt
                )
                categoryDao.updateCategory(updatedCategory)
            }
        } else {
            // 新分类：创建新记录
            val newCategory = Category(
                id = UUID.randomUUID().toString(),
                name = serverCategory.name,
                icon = serverCategory.icon,
                localId = localId,
                updatedAt = serverUpdatedAt
            )
            // The new row's id is a fresh UUID unrelated to localId. Later syncs match it only
            // through localId.
            categoryDao.insertCategory(newCategory)
        }
    }

    /**
     * 应用服务器分类更新（用于 CategorySyncDto）
     */
    private suspend fun applyCategoryUpdate(categoryDto: CategorySyncDto) {
        // This works the same as applyServerCategoryUpdate, but takes the DTO's localId directly
        // with no UUID fallback.
        val existingCategory = categoryDao.getCategoryByLocalId(categoryDto.localId)
        val serverUpdatedAt = Instant.parse(categoryDto.updatedAt)

        if (existingCategory != null) {
            // 已存在：比较时间戳，决定是否更新（服务器时间戳更晚 = 数据更新，覆盖；本地时间戳更晚 = 本地数据更新，保持本地）
            val localUpdatedAt = existingCategory.updatedAt
            if (localUpdatedAt == null || localUpdatedAt < serverUpdatedAt) {
                val updatedCategory =
                        existingCategory.copy(
                                name = categoryDto.name,
                                icon = categoryDto.icon,
                                localId = categoryDto.localId,
                                updatedAt = serverUpdatedAt
                        )
                // A null local updatedAt counts as older, so the DTO's values are written.
                categoryDao.updateCategory(updatedCategory)
            }
        // 如果本地数据更新，保持本地数据
        } else {
            // 新分类：创建新记录
            val newCategory =
                    Category(
                            id = UUID.randomUUID().toString(),
                            name = categoryDto.name,
                            icon = categoryDto.icon,
                            localId = categoryDto.localId,
                            updatedAt = serverUpdatedAt
                    )
            categoryDao.insertCategory(newCategory)
        }
    }

    /**
     * 应用服务器心愿单更新
     * 使用 ServerWishlistItem 类型
     */
    private suspend fun applyServerWishlistItemUpdate(serverWishlistItem: ServerWishlistItem) {
        // local_id 为空时生成新的 localId
        val localId = serverWishlistItem.local_id ?: UUID.randomUUID().toString()
        // A null local_id again yields a random UUID and therefore an insert.
        val existingItem = wishlistDao.getWishlistItemByLocalId(localId)
        val serverUpdatedAt = Instant.parse(serverWishlistItem.updated_at)
        
        if (existingItem != null) {
            // 已存在：比较时间戳，决定是否更新
            if (existingItem.updatedAt < serverUpdatedAt) {
                // notes, link and cloudRecordId take the server value even when it is null. Price,
                // imageName and addedDate fall back to the local values when the server's cannot
                // be used.
                val updatedItem = existingItem.copy(
                    name = serverWishlistItem.name,
                    price = serverWishlistItem.price.toDoubleOrNull() ?: existingItem.price,
                    imageName = serverWishlistItem.image_name ?: existingItem.imageName,
                    addedDate = parseServerDate(serverWishlistItem.added_date) ?: existingItem.addedDate,
                    updatedAt = serverUpdatedAt,
                    isAchieved = serverWishlistItem.is_achieved == 1,
                    achievedDate = parseServerDate(serverWishlistItem.achieved_date),
                    notes = serverWishlistItem.notes,
                    link = serverWishlistItem.link,
                    cloudRecordId = serverWishlistItem.cloud_record_id
                )
                wishlistDao.updateWishlistItem(updatedItem)
            }
        } else {
            // 新心愿单：创建新记录
            val newItem = WishlistItem(
                id = UUID.randomUUID().toString(),
                name = serverWishlistItem.name,
                price = serverWishlistItem.price.toDoubleOrNull() ?: 0.0,
                imageName = serverWishlistItem.image_name ?: "icon_01",
                addedDate = parseServerDate(serverWishlistItem.added_date) ?: getToday(),
                updatedAt = serverUpdatedAt,
                isAchieved = serverWishlistItem.is_achieved == 1,
                achievedDate = parseServerDate(serverWishlistItem.achieved_date),
                notes = serverWishlistItem.notes,
                link = serverWishlistItem.link,
                cloudRecordId = serverWishlistItem.cloud_record_id,
                localId = localId
            )
            // On insert, an unreadable price becomes 0.0 and a missing or unreadable added_date
            // becomes today in the system time zone.
            wishlistDao.insertWishlistItem(newItem)
        }
    }

    /**
     * 应用服务器心愿单更新（用于 WishlistItemSyncDto）
     */
    private suspend fun applyWishlistItemUpdate(wishlistDto: WishlistItemSyncDto) {
        // Matching is by the DTO's localId only. Dates are read with LocalDate.parse, so a value
        // with a time part throws and ends the caller's merge.
        val existingItem = wishlistDao.getWishlistItemByLocalId(wishlistDto.localId)
        val serverUpdatedAt = Instant.parse(wishlistDto.updatedAt)

        if (existingItem != null) {
            // 已存在：比较时间戳，决定是否更新（服务器时间戳更晚 = 数据更新，覆盖；本地时间戳更晚 = 本地数据更新，保持本地）
            if (existingItem.updatedAt < serverUpdatedAt) {
                val updatedItem =
                        existingItem.copy(
                                name = wishlistDto.name,
                                price = wishlistDto.price,
                                imageName = wishlistDto.imageName ?: existingItem.imageName,
                                addedDate = wishlistDto.addedDate?.let { LocalDate.parse(it) }
                                                ?: existingItem.addedDate,
                                updatedAt = serverUpdatedAt,
                                isAchieved = wishlistDto.isAchieved,
                                achievedDate = wishlistDto.achievedDate?.let { LocalDate.parse(it) },
                                notes = wishlistDto.notes,
                                link = wishlistDto.link,
                                cloudRecordId = wishlistDto.cloudRecordId
                        )
                // Only a strictly newer DTO timestamp replaces the local item.
                wishlistDao.updateWishlistItem(updatedItem)
            }
        // 如果本地数据更新，保持本地数据
        } else {
            // 新心愿单：创建新记录
            val newItem =
                    WishlistItem(
                            id = UUID.randomUUID().toString(),
                            name = wishlistDto.name,
                            price = wishlistDto.price,
                            imageName = wishlistDto.imageName ?: "icon_01",
                            addedDate = wishlistDto.addedDate?.let { LocalDate.parse(it) }
                                            ?: getToday(),
                            updatedAt = serverUpdatedAt,
                            isAchieved = wishlistDto.isAchieved,
                            achievedDate = wishlistDto.achievedDate?.let { LocalDate.parse(it) },
                            notes = wishlistDto.notes,
                            link = wishlistDto.link,
                            cloudRecordId = wishlistDto.cloudRecordId,
                            localId = wishlistDto.localId
                    )
            // The inserted item keeps the DTO's localId and gets a fresh UUID as its id.
            wishlistDao.insertWishlistItem(newItem)
        }
    }

    // 辅助函数：获取今天的日期
    private fun getToday() =
            Clock.System.now().toLocalDateTime(TimeZone.currentSystemDefault()).date

    // 辅助函数：格式化 Instant 为 ISO 格式字符串
    private fun formatInstant(instant: Instant): String {
        // Instant.toString gives ISO-8601 in UTC, the same form Instant.parse reads back in the
        // apply methods.
        return instant.toString()
    }

    /**
     * 解析服务器返回的日期字符串（可能包含时间部分）
     * @param dateString 日期字符串，可能是 "2026-01-05" 或 "2026-01-05T00:00:00Z"
     * @return LocalDate 对象，如果解析失败返回 null
     */
    private fun parseServerDate(dateString: String?): LocalDate? {
        // Null or blank input returns null without logging. Callers then fall back to today or the
        // existing value, or store null.
        if (dateString.isNullOrBlank()) return null
        return try {
            // 如果包含时间部分（T），先解析为 Instant，然后转换为 LocalDate
            if (dateString.contains('T')) {
                // A value containing 'T' is read as a full instant, and its date is taken in UTC.
                // For example, 00:30+08:00 is 16:30 of the previous day in UTC, so the previous
                // date is returned.
                val instant = Instant.parse(dateString)
                instant.toLocalDateTime(TimeZone.UTC).date
            } else {
                // 如果不包含时间部分，直接解析为 LocalDate
                LocalDate.parse(dateString)
            }
        } catch (e: Exception) {
            // A parse failure is logged and turned into null, so one bad date never aborts the
            // merge.
            Log.e("SyncRepository", "解析日期失败: $dateString", e)
            null
        }
    }
}
