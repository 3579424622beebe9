/*
 * Serializable result with a required success flag; message falls back to null when absent.
 */
package com.dorvomex.assets.ld.data.api.model

import kotlinx.serialization.Serializable

@Serializable
data class ResetPasswordResponse(
    val success: Boolean,
    val message: String? = null
)
