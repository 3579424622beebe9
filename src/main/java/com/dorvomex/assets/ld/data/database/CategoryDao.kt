/*
 * Room access to the categories table: a Flow of all rows, one-shot lookups by id or local id,
 * inserts, updates, deletes and a timestamp query for syncing. getAllCategories has no ORDER BY,
 * so its row order is not guaranteed and may change between emissions.
 */
package com.dorvomex.assets.ld.data.database

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import com.dorvomex.assets.ld.data.model.Category
import kotlinx.coroutines.flow.Flow
import kotlinx.datetime.Instant

@Dao
interface CategoryDao {
    @Query("SELECT * FROM categories")
    fun getAllCategories(): Flow<List<Category>>

    @Query("SELECT * FROM categories WHERE id = :id")
    suspend fun getCategoryById(id: String): Category?

    @Query("SELECT * FROM categories WHERE localId = :localId")
    suspend fun getCategoryByLocalId(localId: String): Category?

    @Insert
    suspend fun insertCategory(category: Category)

    @Insert
    suspend fun insertCategories(categories: List<Category>)

    @Update
    suspend fun updateCategory(category: Category)

    @Delete
    suspend fun deleteCategory(category: Category)

    @Query("DELETE FROM categories WHERE id = :id")
    suspend fun deleteCategoryById(id: String)

    /**
     * Compares epoch milliseconds strictly after the instant, newest first. Categories whose
     * updatedAt is null never match.
     */
    @Query("SELECT * FROM categories WHERE updatedAt > :sinceTimestamp ORDER BY updatedAt DESC")
    suspend fun getCategoriesUpdatedSince(sinceTimestamp: Instant): List<Category>

    @Query("SELECT * FROM categories")
    suspend fun getAllCategoriesSync(): List<Category>
}
