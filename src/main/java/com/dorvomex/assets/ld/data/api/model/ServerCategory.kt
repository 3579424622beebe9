/*
 * Serializable category record; its JSON may omit id and local_id, but name, icon and updated_at
 * must be present.
 */
package com.dorvomex.assets.ld.data.api.model

import kotlinx.serialization.Serializable

@Serializable
data class ServerCategory(
    val id: Int? = null,
    val name: String,
    val icon: String,
    val local_id: String? = null,
    val updated_at: String,
)
