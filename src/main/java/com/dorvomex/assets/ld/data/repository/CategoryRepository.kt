/*
 * Forwards category reads and writes to CategoryDao, stamping updatedAt with the current time on
 * both insert and update before the DAO call. Unlike asset writes, no category change records a
 * tombstone or fires a sync callback.
 */
package com.dorvomex.assets.ld.data.repository

import com.dorvomex.assets.ld.data.database.CategoryDao
import com.dorvomex.assets.ld.data.model.Category
import kotlinx.coroutines.flow.Flow
import kotlinx.datetime.Clock

class CategoryRepository(
    private val categoryDao: CategoryDao
) : CategoryRepositoryInterface {

    override fun getAllCategories(): Flow<List<Category>> {
        return categoryDao.getAllCategories()
    }

    override suspend fun getCategoryById(id: String): Category? {
        return categoryDao.getCategoryById(id)
    }

    override suspend fun getCategoryByLocalId(localId: String): Category? {
        return categoryDao.getCategoryByLocalId(localId)
    }

    override suspend fun insertCategory(category: Category) {
        // 自动更新时间戳
        category.updatedAt = Clock.System.now()
        // Insert stamps updatedAt too, so a stored new category's timestamp never comes from the
        // caller.
        categoryDao.insertCategory(category)
    }

    override suspend fun updateCategory(category: Category) {
        // 自动更新时间戳
        category.updatedAt = Clock.System.now()
        categoryDao.updateCategory(category)
    }

    override suspend fun deleteCategory(category: Category) {
        // Deletion passes straight through with no timestamp change.
        categoryDao.deleteCategory(category)
    }

    override suspend fun deleteCategoryById(id: String) {
        categoryDao.deleteCategoryById(id)
    }
}
