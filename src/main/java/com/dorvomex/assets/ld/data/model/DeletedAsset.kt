/*
 * Room row, also serializable, recording which localId was deleted and when.
 */
package com.dorvomex.assets.ld.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/**
 * The id defaults to 0 so Room assigns it on insert.
 */
@Entity(tableName = "deleted_assets")
@Serializable
data class DeletedAsset(
    val localId: String,
    val deletedAt: Instant,
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0
)
