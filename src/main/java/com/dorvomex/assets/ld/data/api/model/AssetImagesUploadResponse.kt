/*
 * Upload reply; a missing files field decodes as an empty list, and a missing error field as null.
 */
package com.dorvomex.assets.ld.data.api.model

import kotlinx.serialization.Serializable

@Serializable
data class AssetImagesUploadResponse(
    val success: Boolean,
    val files: List<AssetImageFile> = emptyList(),
    val error: String? = null
)
