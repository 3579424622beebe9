/*
 * Serializable upsert reply; id falls back to null when the decoded input omits it.
 */
package com.dorvomex.assets.ld.data.api.model

import kotlinx.serialization.Serializable

@Serializable
data class CategoryUpsertResponse(
    val success: Boolean,
    val id: Int? = null
)
