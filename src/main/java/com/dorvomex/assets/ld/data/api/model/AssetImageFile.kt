/*
 * Serializable asset image record pairing an integer id with a URL string.
 */
package com.dorvomex.assets.ld.data.api.model

import kotlinx.serialization.Serializable

@Serializable
data class AssetImageFile(val id: Int, val url: String)
