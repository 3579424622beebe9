/*
 * Serializable version reply: success flag, with data and message null when absent.
 */
package com.dorvomex.assets.ld.data.api.model

import kotlinx.serialization.Serializable

@Serializable
data class AppVersionResponse(
    val success: Boolean,
    val data: AppVersionInfo? = null,
    val message: String? = null
)
