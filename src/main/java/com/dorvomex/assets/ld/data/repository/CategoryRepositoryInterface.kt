/*
 * Declares the category operations CategoryRepository implements: getAllCategories as a Flow to
 * collect, the rest as suspend calls, with lookups by id or localId able to return null.
 */
package com.dorvomex.assets.ld.data.repository

import com.dorvomex.assets.ld.data.model.Category
import kotlinx.coroutines.flow.Flow

interface CategoryRepositoryInterface {
    fun getAllCategories(): Flow<List<Category>>
    suspend fun getCategoryById(id: String): Category?
    suspend fun getCategoryByLocalId(localId: String): Category?
    suspend fun insertCategory(category: Category)
    suspend fun updateCategory(category: Category)
    suspend fun deleteCategory(category: Category)
    suspend fun deleteCategoryById(id: String)
}
