package com.dorvomex.assets.ld.data.api.model

import kotlinx.serialization.Serializable

/**
 * 微信授权码换取登录。
 */
@Serializable
data class WeChatLoginRequest(
    val code: String
)
