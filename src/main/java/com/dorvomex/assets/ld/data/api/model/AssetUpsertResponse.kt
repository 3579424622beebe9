package com.dorvomex.assets.ld.data.api.model

import kotlinx.serialization.Serializable

/**
 * A body without "id" decodes with id null, so success alone does not guarantee an id.
 */
@Serializable
data class AssetUpsertResponse(
    val success: Boolean,
    val id: Int? = null
)
