/*
 * Serializable reply with a success flag; a missing data field decodes to an empty list.
 */
package com.dorvomex.assets.ld.data.api.model

import kotlinx.serialization.Serializable

@Serializable
data class ExtraCostsResponse(
    val success: Boolean,
    val data: List<ServerExtraCost> = emptyList()
)
