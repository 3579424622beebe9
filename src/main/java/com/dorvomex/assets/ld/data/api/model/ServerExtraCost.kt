/*
 * Describes an extra cost record for kotlinx serialization, keeping the amount and dates as raw
 * strings.
 */
package com.dorvomex.assets.ld.data.api.model

import kotlinx.serialization.Serializable

/**
 * Only name, amount and updated_at lack defaults, so decoded input must supply them.
 */
@Serializable
data class ServerExtraCost(
    val id: Int? = null,
    val asset_id: Int? = null,
    val name: String,
    val amount: String,
    val cost_date: String? = null,
    val note: String? = null,
    val local_id: String? = null,
    val updated_at: String
)
