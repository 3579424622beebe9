package com.dorvomex.assets.ld.data.api.model

import kotlinx.serialization.Serializable

/**
 * A missing data field decodes as an empty list, but success must always be present.
 */
@Serializable
data class AssetsResponse(
    val success: Boolean,
    val data: List<ServerAsset> = emptyList(),
)
