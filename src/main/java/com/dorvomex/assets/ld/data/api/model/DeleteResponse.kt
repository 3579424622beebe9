/*
 * Serializable reply that carries nothing but a single success flag.
 */
package com.dorvomex.assets.ld.data.api.model

import kotlinx.serialization.Serializable

@Serializable
data class DeleteResponse(
    val success: Boolean
)
