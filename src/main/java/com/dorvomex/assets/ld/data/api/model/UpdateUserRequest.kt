package com.dorvomex.assets.ld.data.api.model

import kotlinx.serialization.Serializable

/**
 * 用户资料更新请求体。
 *
 * 字段全部 nullable，默认 null。
 * - nickname: 昵称
 * - email: 邮箱
 * - emailCode: 邮箱验证码
 * - phone: 手机号
 */
@Serializable
data class UpdateUserRequest(
    val nickname: String? = null,
    val email: String? = null,
    val emailCode: String? = null,
    val phone: String? = null
)
