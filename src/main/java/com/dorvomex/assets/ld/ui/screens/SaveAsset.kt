/*
 * Persists the add/edit asset form: it reads every field from the screen's MutableState holders,
 * writes an Asset through AssetsViewModel, rewrites that asset's extra costs, and then uploads any
 * picked images under the asset's server ID. Both branches leave that ID in savedCloudRecordId,
 * and that value alone decides whether the upload step runs. The view model calls run one after
 * another inside this suspend function, with short delays between writes and later reads.
 */
package com.dorvomex.assets.ld.ui.screens

import android.content.Context
import android.util.Log
import androidx.compose.runtime.MutableState
import com.dorvomex.assets.ld.data.model.Asset
import com.dorvomex.assets.ld.data.model.ExtraCost
import com.dorvomex.assets.ld.ui.viewmodel.AssetsViewModel
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay
import kotlinx.datetime.Clock
import kotlinx.datetime.LocalDate

/**
 * 保存资产（新增/编辑），含附加费用和图片上传
 */
internal suspend fun saveAsset(
    isEditMode: Boolean,
    assetId: String?,
    viewModel: AssetsViewModel,
    finalPrice: Double,
    context: Context,
    // 状态值
    nameState: MutableState<String>,
    purchaseDateState: MutableState<LocalDate>,
    iconNameState: MutableState<String>,
    isActiveState: MutableState<Boolean>,
    retireDateState: MutableState<LocalDate?>,
    resalePriceState: MutableState<String>,
    noteState: MutableState<String>,
    hasDailyPriceState: MutableState<Boolean>,
    dailyPriceState: MutableState<String>,
    selectedCategoryIdState: MutableState<String?>,
    isUsageCountState: MutableState<Boolean>,
    usageCountState: MutableState<Int>,
    hasWarrantyState: MutableState<Boolean>,
    warrantyDateState: MutableState<LocalDate?>,
    extraCostsState: MutableState<List<ExtraCost>>,
    assetImageUrisState: MutableState<List<String>>,
    assetImageUriState: MutableState<String?>
) {
    // Any failure is only logged and never rethrown: the screen has already closed and the save
    // scope has no handler. Cancellation still propagates.
    try {
        // Stays null when the edit target is not found or when a new asset's reread has no cloud
        // ID yet; in both cases the upload step only logs a warning.
        var savedCloudRecordId: String? = null
        
        // Edit mode with a null assetId falls through to the insert branch and creates a new
        // asset.
        if (isEditMode && assetId != null) {
            // 编辑模式：更新现有资产
            val existingAsset = viewModel.getAssetById(assetId)
            // If the stored asset no longer exists, nothing is written and no extra costs are
            // touched.
            if (existingAsset != null) {
                // copy keeps id, createdAt, localId and cloudRecordId from the stored row. Blank
                // or non-numeric text turns into null: a resalePrice of "12.5" gives 12.5, while
                // "" gives null. Toggles that are switched off clear their values, so usageCount
                // becomes 0 and dailyPrice and warrantyDate become null.
                val updatedAsset = existingAsset.copy(
                    name = nameState.value,
                    price = finalPrice,
                    purchaseDate = purchaseDateState.value,
                    updatedAt = Clock.System.now(),
                    iconName = iconNameState.value,
                    categoryId = selectedCategoryIdState.value,
                    isActive = isActiveState.value,
                    retireDate = retireDateState.value,
                    resalePrice = resalePriceState.value.toDoubleOrNull(),
                    note = noteState.value,
                    dailyPrice = if (hasDailyPriceState.value) dailyPriceState.value.toDoubleOrNull() else null,
                    isUsageCount = isUsageCountState.value,
                    usageCount = if (isUsageCountState.value) usageCountState.value else 0,
                    warrantyDate = if (hasWarrantyState.value) warrantyDateState.value else null
                )
                viewModel.updateAsset(updatedAsset)
                delay(100)
                
                savedCloudRecordId = existingAsset.cloudRecordId
                val actualAssetId = existingAsset.id
                
                // 删除所有旧的附加费用
                try {
                    // Extra costs are replaced wholesale: every stored cost is deleted, then every
                    // cost now in the form is inserted. If one deletion fails, it is logged and
                    // the loop moves on. If reading the list fails, deletion is skipped but the
                    // inserts below still run.
                    val oldCosts = viewModel.getExtraCostsSync(actualAssetId)
                    oldCosts.forEach { cost ->
                        try {
                            viewModel.deleteExtraCost(cost)
                        } catch (e: Exception) {
                            Log.w("AddAssetScreen", "删除附加费用失败: ${cost.name}", e)
                        }
                    }
                } catch (e: Exception) {
                    Log.w("AddAssetScreen", "获取旧附加费用失败", e)
                }
                
                // 保存附加费用
                val extras = extraCostsState.value
                extras.forEach { cost ->
                    try {
                        // Costs added in the form without a localId get a fresh UUID, while costs
                        // that already have one keep it. Every cost is bound to the existing
                        // asset's id and gets a new updatedAt.
                        val costToSave = if (cost.localId.isBlank()) {
                            cost.copy(assetId = actualAssetId, localId = UUID.randomUUID().toString(), updatedAt = Clock.System.now())
                        } else {
                            cost.copy(assetId = actualAssetId, updatedAt = Clock.System.now())
                        }
                        viewModel.insertExtraCost(costToSave)
                    } catch (e: Exception) {
                        Log.e("AddAssetScreen", "保存附加费用失败: ${cost.name}", e)
                    }
                }
            }
        } else {
            // 新增模式：创建新资产
            val newAssetId = UUID.randomUUID().toString()
            // A new asset gets two separate random UUIDs, one for id and one for localId, and
            // starts with no cloudRecordId.
            val newAsset = Asset(
                id = newAssetId,
                name = nameState.value,
                price = finalPrice,
                purchaseDate = purchaseDateState.value,
                createdAt = Clock.System.now(),
                updatedAt = Clock.System.now(),
                iconName = iconNameState.value,
                isActive = isActiveState.value,
                retireDate = retireDateState.value,
                resalePrice = resalePriceState.value.toDoubleOrNull(),
                note = noteState.value,
                dailyPrice = if (hasDailyPriceState.value) dailyPriceState.value.toDoubleOrNull() else null,
                categoryId = selectedCategoryIdState.value,
                cloudRecordId = null,
                localId = UUID.randomUUID().toString(),
                isUsageCount = isUsageCountState.value,
                usageCount = if (isUsageCountState.value) usageCountState.value else 0,
                warrantyDate = if (hasWarrantyState.value) warrantyDateState.value else null
            )
            
            viewModel.insertAsset(newAsset)
            
            // 保存附加费用
            val extras = extraCostsState.value
            // Same rules as the edit branch: blank localIds get a UUID, and each failed insert is
            // logged without stopping the rest.
            extras.forEach { cost ->
                try {
                    val costToSave = if (cost.localId.isBlank()) {
                        cost.copy(assetId = newAsset.id, localId = UUID.randomUUID().toString(), updatedAt = Clock.System.now())
                    } else {
                        cost.copy(assetId = newAsset.id, updatedAt = Clock.System.now())
                    }
                    viewModel.insertExtraCost(costToSave)
                } catch (e: Exception) {
                    Log.e("AddAssetScreen", "保存附加费用失败: ${cost.name}", e)
                }
            }
            
            // 稍等后重新读取已保存的资产，以获取云端记录ID
            delay(800)
            // If the reread still shows no cloudRecordId, or the asset is not found, the images
            // are not uploaded.
            val savedAsset = viewModel.getAssetById(newAsset.id)
            if (savedAsset != null) {
                savedCloudRecordId = savedAsset.cloudRecordId
            }
        }
        
        // 处理图片上传
        val urisToUpload = assetImageUrisState.value.ifEmpty {
            // The multi-image list wins, and the single URI counts only when that list is empty.
            // For example, [] with "x" gives ["x"], and [] with null gives nothing to upload.
            val single = assetImageUriState.value
            if (single != null) listOf(single) else emptyList()
        }
        
        if (urisToUpload.isNotEmpty() && savedCloudRecordId != null) {
            try {
                // The cloud ID is stored as text but the upload takes an Int. "42" uploads under
                // 42, while a non-numeric ID skips the upload with a warning.
                val assetServerId = savedCloudRecordId.toIntOrNull()
                if (assetServerId != null) {
                    uploadAssetImages(context, assetServerId, urisToUpload)
                } else {
                    Log.w("AddAssetScreen", "无法获取资产的服务器ID，跳过图片上传")
                }
            } catch (e: Exception) {
                Log.e("AddAssetScreen", "上传图片失败", e)
            }
        } else if (urisToUpload.isNotEmpty() && savedCloudRecordId == null) {
            Log.w("AddAssetScreen", "资产尚未同步到服务器，无法上传图片")
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.e("AddAssetScreen", "保存资产失败", e)
    }
}
