/*
 * Serializable body carrying only a category's name and icon strings, without any id or timestamp
 * field.
 */
package com.dorvomex.assets.ld.data.api.model

import kotlinx.serialization.Serializable

@Serializable
data class CategoryUpdateRequest(
    val name: String,
    val icon: String,
)
