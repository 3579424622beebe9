/*
 * Room entity and serializable model for a category keyed by id. Its local id, cloud record id and
 * update time stay null until set.
 */
package com.dorvomex.assets.ld.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

@Entity(tableName = "categories")
@Serializable
data class Category(
    @PrimaryKey
    val id: String,
    val name: String,
    val icon: String,
    var localId: String? = null,    // 本地ID，初始为null
    var cloudRecordId: String? = null,  // 云端记录ID，初始为null
    var updatedAt: Instant? = null   // 可选：更新时间戳
)
