/*
 * Decodes a reply with a required success flag, an optional User and an optional message.
 */
package com.dorvomex.assets.ld.data.api.model

import kotlinx.serialization.Serializable

@Serializable
data class UserResponse(
    val success: Boolean,
    val user: User? = null,
    val message: String? = null
)
