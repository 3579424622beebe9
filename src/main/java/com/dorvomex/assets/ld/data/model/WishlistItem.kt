/*
 * Describes a wish-list entry that Room keeps as one row of wishlist_items, keyed by id, and
 * kotlinx.serialization can encode.
 */
package com.dorvomex.assets.ld.data.model

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.datetime.Instant
import kotlinx.datetime.LocalDate
import kotlinx.serialization.Serializable

/**
 * The addedDate property is stored in the createdAt column. Callers may omit the fields with
 * defaults, but localId has none.
 */
@Entity(tableName = "wishlist_items")
@Serializable
data class WishlistItem(
    @PrimaryKey
    val id: String,
    var name: String,
    var price: Double,
    var imageName: String,
    @ColumnInfo(name = "createdAt")
    var addedDate: LocalDate,
    var updatedAt: Instant,
    var isAchieved: Boolean = false,
    var achievedDate: LocalDate? = null,
    var notes: String? = null,
    var link: String? = null,
    var cloudRecordId: String? = null,
    var localId: String
)
