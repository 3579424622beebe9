/*
 * Holds string ids of deleted records, grouped by kind, with every list empty when its JSON key is
 * missing.
 */
package com.dorvomex.assets.ld.data.api.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ServerDeletedIds(
    val assets: List<String> = emptyList(),
    val categories: List<String> = emptyList(),
    @SerialName("wishlist_items") val wishlistItems: List<String> = emptyList(),
    @SerialName("extra_costs") val extraCosts: List<String> = emptyList(),
)
