/*
 * Asset reply; a body without data decodes with data null, whatever the value of success.
 */
package com.dorvomex.assets.ld.data.api.model

import kotlinx.serialization.Serializable

@Serializable
data class AssetResponse(
    val success: Boolean,
    val data: ServerAsset? = null
)
