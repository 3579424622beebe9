package com.dorvomex.assets.ld.data.api.model

import kotlinx.serialization.Serializable

/**
 * 更新响应
 */
@Serializable
data class UpdateResponse(
    val success: Boolean,
)
