/*
 * Models one asset record in serialized form, with snake_case property names that match the wire
 * keys directly.
 */
package com.dorvomex.assets.ld.data.api.model

import kotlinx.serialization.Serializable

/**
 * Only name, price, is_active, is_favorite, is_usage_count and updated_at lack defaults, so
 * decoding fails when any of them is absent. Other missing keys become null, or zero for
 * usage_count.
 */
@Serializable
data class ServerAsset(
    val id: Int? = null,
    val name: String,
    val price: String,
    val purchase_date: String? = null,
    val is_active: Int,
    val retire_date: String? = null,
    val resale_price: String? = null,
    val is_favorite: Int,
    val icon_name: String? = null,
    val daily_price: String? = null,
    val category_id: String? = null,
    val cloud_record_id: String? = null,
    val local_id: String? = null,
    val is_usage_count: Int,
    val usage_count: Int = 0,
    val warranty_date: String? = null,
    val note: String? = null,
    val updated_at: String
)
