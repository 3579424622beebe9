package com.dorvomex.assets.ld.data.api.model

import kotlinx.serialization.Serializable

/**
 * 单资产上传
 */
@Serializable
data class AssetUpsertRequest(
    val localId: String,
    val name: String,
    val price: Double,
    val purchaseDate: String? = null,
    val isActive: Boolean = true,
    val retireDate: String? = null,
    val resalePrice: Double? = null,
    val isFavorite: Boolean = false,
    val iconName: String? = null,
    val dailyPrice: Double? = null,
    val categoryId: String? = null,
    val cloudRecordId: String? = null,
    val isUsageCount: Boolean = false,
    val usageCount: Int = 0,
    val warrantyDate: String? = null,
    val note: String? = null,
    val updatedAt: String
)
