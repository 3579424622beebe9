/*
 * Room database with five entity tables and one DAO per table; Room generates the implementation.
 * The converters apply database-wide, so every Instant or LocalDate column and parameter is stored
 * as a Long. Changing any entity needs a higher version, or opening fails on the schema mismatch.
 */
package com.dorvomex.assets.ld.data.database

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.dorvomex.assets.ld.data.model.Asset
import com.dorvomex.assets.ld.data.model.Category
import com.dorvomex.assets.ld.data.model.DeletedAsset
import com.dorvomex.assets.ld.data.model.ExtraCost
import com.dorvomex.assets.ld.data.model.WishlistItem

@Database(
    entities = [
        Asset::class,
        Category::class,
        ExtraCost::class,
        DeletedAsset::class,
        WishlistItem::class
    ],
    version = 7,
    exportSchema = true
)
@TypeConverters(Converters::class)
abstract class AssetsDatabase : RoomDatabase() {
    abstract fun assetDao(): AssetDao
    abstract fun categoryDao(): CategoryDao
    abstract fun extraCostDao(): ExtraCostDao
    abstract fun deletedAssetDao(): DeletedAssetDao
    abstract fun wishlistDao(): WishlistDao
}
