package com.dorvomex.assets.ld

/**
 * 微信登录结果
 */
data class WeChatLoginResult(
    val code: String?,
    val error: String?
)
