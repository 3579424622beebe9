/*
 * Saves a category from the add/edit dialog and reassigns assets to it. In edit mode it updates
 * the category and reloads it from the repository. It then points each selected asset at the
 * reloaded category and clears the category from assets that were linked to the old ids but are no
 * longer selected. In add mode it inserts a category with fresh UUIDs, waits, reloads it and
 * assigns the selected assets. The finally block always resets the dialog state, so callers cannot
 * read editingCategory after the call.
 */
package com.dorvomex.assets.ld.ui.screens

import android.util.Log
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.dorvomex.assets.ld.data.model.Asset
import com.dorvomex.assets.ld.data.model.Category
import com.dorvomex.assets.ld.data.repository.CategoryRepositoryInterface
import com.dorvomex.assets.ld.ui.viewmodel.AssetsViewModel
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

/**
 * 辅助函数：保存分类
 */
internal suspend fun saveCategory(
    name: String,
    icon: String,
    categoryRepository: CategoryRepositoryInterface,
    selectedAssetIds: List<String>,
    editingCategory: MutableState<Category?>,
    allAssets: State<List<Asset>>,
    assetsViewModel: AssetsViewModel,
    showAddDialog: MutableState<Boolean>,
    categoryName: MutableState<String>,
    selectedIcon: MutableState<String>
) {
    try {
        val existingCategory = editingCategory.value
        val targetCategory: Category
        
        // A non-null editingCategory selects the edit path; null means a new category is added.
        if (existingCategory != null) {
            // 编辑：更新现有分类
            targetCategory = existingCategory.copy(name = name, icon = icon)
            categoryRepository.updateCategory(targetCategory)
            
            // 重新获取分类以确保使用最新的ID和cloudRecordId
            val allCategoriesAfterUpdate = categoryRepository.getAllCategories().first()
            // The first category sharing any of the three ids wins; a missing localId or
            // cloudRecordId matches nothing. With no match, the in-memory copy is used.
            val updatedCategory = allCategoriesAfterUpdate.find { 
                it.id == targetCategory.id || 
                (targetCategory.localId != null && it.localId == targetCategory.localId) ||
                (targetCategory.cloudRecordId != null && it.cloudRecordId == targetCategory.cloudRecordId)
            } ?: targetCategory
            
            // 使用更新后的分类ID（优先使用 cloudRecordId）
            val categoryIdForAssets = updatedCategory.cloudRecordId ?: updatedCategory.localId ?: updatedCategory.id
            
            // 更新选中的资产并应用分类
            val assetsToUpdate = allAssets.value
            // Assets get the reloaded category's cloudRecordId, else its localId, else its id;
            // with cloudRecordId null and localId "L", "L" is stored. Selected ids are looked up
            // in the snapshot taken before any update, and ids with no matching asset are skipped.
            // Each update is followed by a 200 ms pause, so five selected assets add at least one
            // second.
            selectedAssetIds.forEach { assetId ->
                assetsToUpdate.find { it.id == assetId }?.let { asset ->
                    try {
                        val updatedAsset = asset.copy(categoryId = categoryIdForAssets)
                        assetsViewModel.updateAsset(updatedAsset)
                        // 等待单个资产更新完成
                        delay(200)
                    } catch (e: Exception) {
                        // A failure on one asset is logged and the loop goes on with the next.
                        Log.e("CategoryManagement", "更新资产分类失败: ${asset.name}", e)
                    }
                }
            }
            
            // 取消未选中资产的分类
            assetsToUpdate.forEach { asset ->
                if (asset.categoryId != null &&
                    (asset.categoryId == existingCategory.id || 
                     asset.categoryId == existingCategory.localId || 
                     asset.categoryId == existingCategory.cloudRecordId) && 
                    asset.id !in selectedAssetIds) {
                    // An asset is cleared if it holds any of the old category's three ids, which
                    // are read from existingCategory rather than the reloaded copy. Unlike the
                    // selection loop, no pause follows these updates.
                    try {
                        val updatedAsset = asset.copy(categoryId = null)
                        assetsViewModel.updateAsset(updatedAsset)
                    } catch (e: Exception) {
                        Log.e("CategoryManagement", "取消资产分类失败: ${asset.name}", e)
                    }
                }
            }
        } else {
            // 添加：创建新分类
            targetCategory = Category(
                id = UUID.randomUUID().toString(),  // 使用UUID作为本地唯一ID
                name = name, 
                icon = icon,
                localId = UUID.randomUUID().toString()
            )
            // id and localId get separate random UUIDs, and the lookup below matches on localId
            // first.
            categoryRepository.insertCategory(targetCategory)
            
            // 等待数据库插入完成，并重新获取分类以获取正确的ID（包括 cloudRecordId）
            delay(500)
            // Only the first emission after a fixed 500 ms wait is read. If the insert is not
            // visible yet, the name-and-icon match may pick an older category with the same name
            // and icon. Otherwise the in-memory object is used.
            val allCategoriesAfterInsert = categoryRepository.getAllCategories().first()
            // 通过 localId 或名称+图标来查找
            val savedCategory = allCategoriesAfterInsert.find { it.localId == targetCategory.localId }
                ?: allCategoriesAfterInsert.find { it.name == targetCategory.name && it.icon == targetCategory.icon }
                ?: targetCategory
            
            // 使用保存后的分类ID（优先使用 cloudRecordId，如果没有则使用 localId，最后使用 id）
            val categoryIdForAssets = savedCategory.cloudRecordId ?: savedCategory.localId ?: savedCategory.id
            
            // 应用分类到选中的资产
            selectedAssetIds.forEach { assetId ->
                allAssets.value.find { it.id == assetId }?.let { asset ->
                    try {
                        // allAssets.value is read again on each iteration, unlike the edit path's
                        // single snapshot.
                        val updatedAsset = asset.copy(categoryId = categoryIdForAssets)
                        assetsViewModel.updateAsset(updatedAsset)
                        // 等待单个资产更新完成
                        delay(200)
                    } catch (e: Exception) {
                        Log.e("CategoryManagement", "更新资产分类失败: ${asset.name}", e)
                        // 继续处理其他资产，不中断整个流程
                    }
                }
            }
        }
    } catch (e: Exception) {
        // Exceptions from the repository calls end the save here, and asset updates already made
        // stay in place.
        Log.e("CategoryManagement", "保存分类失败", e)
        e.printStackTrace()
    } finally {
        // 确保状态总是被重置
        showAddDialog.value = false
        // The reset runs after success and failure alike, so the dialog closes and its fields
        // clear even when saving failed.
        categoryName.value = ""
        selectedIcon.value = "icon_01"
        editingCategory.value = null
    }
}
