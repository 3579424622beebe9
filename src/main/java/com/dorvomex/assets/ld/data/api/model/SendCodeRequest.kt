/*
 * Serializable payload whose only field is a required email string.
 */
package com.dorvomex.assets.ld.data.api.model

import kotlinx.serialization.Serializable

@Serializable
data class SendCodeRequest(
    val email: String
)
