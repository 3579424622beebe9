/*
 * Checks local Asset, Category, WishlistItem and ExtraCost records for missing ids, missing
 * timestamps and badly shaped dates, and confirms that records exist on the server. Each check
 * method collects every problem into a list. It logs the record name and each issue as warnings,
 * and returns false only when that list is non-empty, so one call reports all problems at once.
 * verifyDataWrittenToServer needs a stored token, fetches the server lists through the assets API
 * and matches records by local_id and then by name. The object keeps no state between calls apart
 * from the constant log tag.
 */
package com.dorvomex.assets.ld.data.repository

import android.content.Context
import android.util.Log

import com.dorvomex.assets.ld.data.AppDatabaseModule
import com.dorvomex.assets.ld.data.api.ApiModule
import com.dorvomex.assets.ld.data.model.Asset
import com.dorvomex.assets.ld.data.model.Category
import com.dorvomex.assets.ld.data.model.ExtraCost
import com.dorvomex.assets.ld.data.model.WishlistItem

import kotlinx.coroutines.CancellationException
import kotlinx.datetime.Clock

/**
 * 数据完整性检查工具
 */
object DataIntegrityChecker {
    /**
     * The same tag is used for every warning and error logged here, so filtering on it shows both
     * the local checks and the server verification.
     */
    private const val TAG = "DataIntegrityChecker"
    
    /**
     * 检查资产数据完整性
     */
    fun checkAssetIntegrity(asset: Asset): Boolean {
        // Issues accumulate instead of returning early, so a record with a blank localId and a
        // malformed date logs two lines under one header.
        val issues = mutableListOf<String>()
        
        if (asset.localId.isBlank()) {
            issues.add("localId 为空")
        }
        
        // The property is copied into a local val so that the smart cast to non-null works in the
        // else branch.
        val updatedAt = asset.updatedAt
        if (updatedAt == null) {
            issues.add("updatedAt 为空")
        } else {
            // 检查 updatedAt 是否合理（不应该是很久以前）
            val now = Clock.System.now()
            // Subtracting two Instants gives a Duration, which is positive when updatedAt lies in
            // the past and negative when it lies in the future.
            val diff = now - updatedAt
            // 如果 updatedAt 距离现在超过1小时，可能有问题
            if (diff.inWholeHours > 1) {
                issues.add("updatedAt 过旧（超过1小时）")
            }
        }
        
        // matches requires the whole string to fit, so toString must produce exactly four digits,
        // a dash, two digits, a dash and two digits; any extra part such as a time of day fails,
        // while a null date is accepted.
        if (asset.purchaseDate != null && !asset.purchaseDate.toString().matches(Regex("\\d{4}-\\d{2}-\\d{2}"))) {
            issues.add("purchaseDate 格式不正确: ${asset.purchaseDate}")
        }
        
        if (asset.retireDate != null && !asset.retireDate.toString().matches(Regex("\\d{4}-\\d{2}-\\d{2}"))) {
            issues.add("retireDate 格式不正确: ${asset.retireDate}")
        }
        
        if (asset.warrantyDate != null && !asset.warrantyDate.toString().matches(Regex("\\d{4}-\\d{2}-\\d{2}"))) {
            issues.add("warrantyDate 格式不正确: ${asset.warrantyDate}")
        }
        
        // Nothing is thrown, so callers decide what a false result means.
        if (issues.isNotEmpty()) {
            Log.w(TAG, "资产数据完整性检查失败: ${asset.name}")
            issues.forEach { Log.w(TAG, "  - $it") }
            return false
        }
        
        return true
    }
    
    /**
     * 检查分类数据完整性
     */
    fun checkCategoryIntegrity(category: Category): Boolean {
        val issues = mutableListOf<String>()
        
        // Category.localId is checked with isNullOrBlank because it can be null, unlike the
        // isBlank checks on the other models.
        if (category.localId.isNullOrBlank()) {
            issues.add("localId 为空")
        }
        
        if (category.updatedAt == null) {
            issues.add("updatedAt 为空")
        }
        
        if (issues.isNotEmpty()) {
            Log.w(TAG, "分类数据完整性检查失败: ${category.name}")
            issues.forEach { Log.w(TAG, "  - $it") }
            return false
        }
        
        return true
    }
    
    /**
     * 检查心愿单项数据完整性
     */
    fun checkWishlistItemIntegrity(item: WishlistItem): Boolean {
        val issues = mutableListOf<String>()
        
        if (item.localId.isBlank()) {
            issues.add("localId 为空")
        }
        
        if (item.updatedAt == null) {
            issues.add("updatedAt 为空")
        }
        
        // addedDate has no null guard, so it is always format-checked, whereas achievedDate below
        // is checked only when set.
        if (!item.addedDate.toString().matches(Regex("\\d{4}-\\d{2}-\\d{2}"))) {
            issues.add("addedDate 格式不正确: ${item.addedDate}")
        }
        
        if (item.achievedDate != null && !item.achievedDate.toString().matches(Regex("\\d{4}-\\d{2}-\\d{2}"))) {
            issues.add("achievedDate 格式不正确: ${item.achievedDate}")
        }
        
        if (issues.isNotEmpty()) {
            Log.w(TAG, "心愿单数据完整性检查失败: ${item.name}")
            issues.forEach { Log.w(TAG, "  - $it") }
            return false
        }
        
        return true
    }
    
    /**
     * 检查额外费用数据完整性
     */
    fun checkExtraCostIntegrity(extraCost: ExtraCost): Boolean {
        val issues = mutableListOf<String>()
        
        if (extraCost.localId.isBlank()) {
            issues.add("localId 为空")
        }
        
        if (extraCost.updatedAt == null) {
            issues.add("updatedAt 为空")
        }
        
        // date is always checked, in the same way as addedDate for wishlist items.
        if (!extraCost.date.toString().matches(Regex("\\d{4}-\\d{2}-\\d{2}"))) {
            issues.add("date 格式不正确: ${extraCost.date}")
        }
        
        if (issues.isNotEmpty()) {
            Log.w(TAG, "附加费用数据完整性检查失败: ${extraCost.name}")
            issues.forEach { Log.w(TAG, "  - $it") }
            return false
        }
        
        return true
    }
    
    /**
     * 验证数据是否已正确写入服务器
     * 通过查询服务器来确认
     */
    suspend fun verifyDataWrittenToServer(
        context: Context,
        asset: Asset? = null,
        category: Category? = null,
        wishlistItem: WishlistItem? = null,
        extraCost: ExtraCost? = null
    ): Boolean {
        // A null token means there is no session, and the method returns false before any request
        // is sent.
        val tokenManager = ApiModule.getTokenManager(context)
        val token = tokenManager.getTokenSync()
        
        if (token == null) {
            Log.e(TAG, "未登录，无法验证数据")
            return false
        }
        
        // This single API instance serves every request below.
        val assetsApi = ApiModule.createAssetsApi(context)
        
        // Checks run in the order asset, category, wishlist item, extra cost. The first missing
        // item, name mismatch or unsuccessful response returns false and skips the rest.
        try {
            // 验证资产
            if (asset != null) {
                // The full asset list is fetched and searched on the client by local_id; only the
                // name is compared, so other fields may differ without failing the check.
                val assetsResponse = assetsApi.getAssets()
                if (assetsResponse.success) {
                    // find returns the first match, so if several server rows share a local_id,
                    // only the first is compared.
                    val serverAsset = assetsResponse.data.find { it.local_id == asset.localId }
                    if (serverAsset == null) {
                        Log.e(TAG, "资产未在服务器找到: ${asset.name}, localId=${asset.localId}")
                        return false
                    } else {
                        // 比较关键字段
                        if (serverAsset.name != asset.name) {
                            Log.e(TAG, "资产名称不匹配: 本地=${asset.name}, 服务器=${serverAsset.name}")
                            return false
                        }
                        Log.d(TAG, "资产验证成功: ${asset.name}")
                    }
                } else {
                    Log.e(TAG, "获取资产列表失败")
                    return false
                }
            }
            
            // 验证分类
            if (category != null) {
                val categoriesResponse = assetsApi.getCategories()
                if (categoriesResponse.success) {
                    val serverCategory = categoriesResponse.data.find { it.local_id == category.localId }
                    if (serverCategory == null) {
                        Log.e(TAG, "分类未在服务器找到: ${category.name}, localId=${category.localId}")
                        return false
                    } else {
                        if (serverCategory.name != category.name) {
                            Log.e(TAG, "分类名称不匹配: 本地=${category.name}, 服务器=${serverCategory.name}")
                            return false
                        }
                        Log.d(TAG, "分类验证成功: ${category.name}")
                    }
                } else {
                    Log.e(TAG, "获取分类列表失败")
                    return false
                }
            }
            
            // 验证心愿单
            if (wishlistItem != null) {
                val wishlistResponse = assetsApi.getWishlist()
                if (wishlistResponse.success) {
                    val serverWishlistItem = wishlistResponse.data.find { it.local_id == wishlistItem.localId }
                    if (serverWishlistItem == null) {
                        Log.e(TAG, "心愿单未在服务器找到: ${wishlistItem.name}, localId=${wishlistItem.localId}")
                        return false
                    } else {
                        if (serverWishlistItem.name != wishlistItem.name) {
                            Log.e(TAG, "心愿单名称不匹配: 本地=${wishlistItem.name}, 服务器=${serverWishlistItem.name}")
                            return false
                        }
                        Log.d(TAG, "心愿单验证成功: ${wishlistItem.name}")
                    }
                } else {
                    Log.e(TAG, "获取心愿单列表失败")
                    return false
                }
            }
            
            // 验证附加费用（assetId 可以是资产的 id、localId 或 cloudRecordId，由资产仓库解析出服务器 ID）
            if (extraCost != null) {
                // The local repository resolves the asset's server id. A missing local asset, a
                // null cloudRecordId or a non-numeric value yields null and fails the check
                // without a network call.
                val assetServerId = AppDatabaseModule.getAssetsRepository(context)
                    .getAssetById(extraCost.assetId)?.cloudRecordId?.toIntOrNull()
                if (assetServerId == null) {
                    Log.e(TAG, "附加费用所属资产未在服务器找到: ${extraCost.name}, assetId=${extraCost.assetId}")
                    return false
                }
                // Extra costs are listed per asset, which is why the numeric server id has to be
                // resolved first.
                val extraCostsResponse = assetsApi.getExtraCosts(assetServerId)
                if (extraCostsResponse.success) {
                    val serverExtraCost = extraCostsResponse.data.find { it.local_id == extraCost.localId }
                    if (serverExtraCost == null) {
                        Log.e(TAG, "附加费用未在服务器找到: ${extraCost.name}, localId=${extraCost.localId}")
                        return false
                    } else {
                        if (serverExtraCost.name != extraCost.name) {
                            Log.e(TAG, "附加费用名称不匹配: 本地=${extraCost.name}, 服务器=${serverExtraCost.name}")
                            return false
                        }
                        Log.d(TAG, "附加费用验证成功: ${extraCost.name}")
                    }
                } else {
                    Log.e(TAG, "获取附加费用列表失败")
                    return false
                }
            }
            
            // This is reached when every supplied record matched; if all four arguments are null,
            // no request is sent and the result is true.
            return true
        } catch (e: CancellationException) {
            // Cancellation of the calling coroutine propagates as usual.
            throw e
        } catch (e: Exception) {
            // Any other exception thrown by the requests becomes false instead of propagating to
            // the caller.
            Log.e(TAG, "验证数据写入失败", e)
            // Any other failure, such as a network error while fetching one of the lists, is
            // reported the same way as a missing record.
            return false
        }
    }
}
