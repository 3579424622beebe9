/*
 * Serializable record of one category, with its local id, an updatedAt string, name and icon, all
 * required.
 */
package com.dorvomex.assets.ld.data.api.model

import kotlinx.serialization.Serializable

@Serializable
data class CategorySyncDto(
    val localId: String,
    val updatedAt: String,
    val name: String,
    val icon: String,
)
