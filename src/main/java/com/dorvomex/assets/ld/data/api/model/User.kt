package com.dorvomex.assets.ld.data.api.model

import kotlinx.serialization.Serializable

/**
 * 服务器返回的用户，字段名与 JSON 键一致（snake_case）。
 * - is_member: 1 表示会员
 * - member_expires_at: ISO-8601 时间；会员且为空表示永久会员
 */
@Serializable
data class User(
    val id: Int,
    val email: String? = null,
    val nickname: String? = null,
    val phone: String? = null,
    val is_member: Int = 0,
    val member_expires_at: String? = null
)
