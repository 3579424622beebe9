package com.dorvomex.assets.ld.data.api.model

import kotlinx.serialization.Serializable

/**
 * url is absolute and goes straight to the image loader.
 */
@Serializable
data class ServerAssetImage(val id: Int, val url: String)
