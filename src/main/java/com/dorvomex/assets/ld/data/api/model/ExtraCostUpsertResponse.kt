/*
 * Serializable reply holding a success flag and an optional id, null when absent.
 */
package com.dorvomex.assets.ld.data.api.model

import kotlinx.serialization.Serializable

@Serializable
data class ExtraCostUpsertResponse(
    val success: Boolean,
    val id: Int? = null
)
