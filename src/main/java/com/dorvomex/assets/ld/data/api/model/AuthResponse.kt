package com.dorvomex.assets.ld.data.api.model

import kotlinx.serialization.Serializable

/**
 * 登录、微信登录和注册的响应。
 */
@Serializable
data class AuthResponse(
    val success: Boolean,
    val token: String? = null,
    val user: User? = null,
    val message: String? = null
)
