package com.dorvomex.assets.ld.data.api.model

import kotlinx.serialization.Serializable

/**
 * 已删除的 ID 列表
 */
@Serializable
data class DeletedIds(
    val assets: List<String> = emptyList(),
    val categories: List<String> = emptyList(),
    val wishlistItems: List<String> = emptyList(),
    val extraCosts: List<String> = emptyList(),
)
