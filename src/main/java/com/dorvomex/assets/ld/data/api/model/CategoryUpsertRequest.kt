/*
 * Serializable body sending one category's local id, name, icon and update time.
 */
package com.dorvomex.assets.ld.data.api.model

import kotlinx.serialization.Serializable

@Serializable
data class CategoryUpsertRequest(
    val localId: String,
    val name: String,
    val icon: String,
    val updatedAt: String
)
