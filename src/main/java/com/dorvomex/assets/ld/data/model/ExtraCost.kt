/*
 * Room row, also serializable, for a named cost amount linked to an asset through assetId.
 */
package com.dorvomex.assets.ld.data.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDate
import kotlinx.serialization.Serializable

/**
 * The date property maps to the purchaseDate column, and localId and updatedAt are var so they can
 * change after creation.
 */
@Entity(tableName = "extra_costs")
@Serializable
data class ExtraCost(
    @PrimaryKey
    val id: String,
    val assetId: String,
    val name: String,
    val amount: Double,
    @ColumnInfo(name = "purchaseDate")
    val date: LocalDate,
    val note: String = "",
    var localId: String = "",
    var updatedAt: Instant? = null
)
