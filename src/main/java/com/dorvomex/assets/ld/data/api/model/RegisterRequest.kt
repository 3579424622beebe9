/*
 * Serializable registration body with an email code; phone is optional and defaults to null.
 */
package com.dorvomex.assets.ld.data.api.model

import kotlinx.serialization.Serializable

@Serializable
data class RegisterRequest(
    val email: String,
    val emailCode: String,
    val password: String,
    val phone: String? = null
)
