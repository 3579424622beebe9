/*
 * Decodes a reply holding only a required success flag and an optional message.
 */
package com.dorvomex.assets.ld.data.api.model

import kotlinx.serialization.Serializable

@Serializable
data class SendCodeResponse(
    val success: Boolean,
    val message: String? = null
)
