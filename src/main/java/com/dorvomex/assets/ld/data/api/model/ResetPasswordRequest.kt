/*
 * Serializable payload carrying email, emailCode, newPassword and confirmPassword, all as required
 * plain strings.
 */
package com.dorvomex.assets.ld.data.api.model

import kotlinx.serialization.Serializable

@Serializable
data class ResetPasswordRequest(
    val email: String,
    val emailCode: String,
    val newPassword: String,
    val confirmPassword: String
)
