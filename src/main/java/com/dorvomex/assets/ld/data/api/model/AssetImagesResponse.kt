/*
 * Serializable reply with a success flag; images default to empty when absent.
 */
package com.dorvomex.assets.ld.data.api.model

import kotlinx.serialization.Serializable

@Serializable
data class AssetImagesResponse(
    val success: Boolean,
    val images: List<ServerAssetImage> = emptyList(),
)
