package com.dorvomex.assets.ld.data.model

import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDate
import kotlinx.serialization.Serializable

/**
 * Only localId and updatedAt can change after construction; they start empty and null until
 * assigned.
 */
@Serializable
data class ExtraCost(
    val id: String,
    val assetId: String,
    val name: String,
    val amount: Double,
    val date: LocalDate,
    val note: String = "",
    var localId: String = "",
    var updatedAt: Instant? = null
)
