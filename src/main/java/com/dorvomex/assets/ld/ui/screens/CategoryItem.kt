/*
 * Draws one category row inside a lazy list, with its icon, its name taking the remaining width,
 * and edit and delete buttons. Editing works only by writing to the MutableState holders the
 * caller passes in, so the screen that owns them sees the change. Deletion runs in the caller's
 * coroutine scope against the repository.
 */
package com.dorvomex.assets.ld.ui.screens

import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dorvomex.assets.ld.data.model.Category
import com.dorvomex.assets.ld.data.repository.CategoryRepositoryInterface
import com.dorvomex.assets.ld.ui.components.AssetIconImage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 分类行：编辑时把分类填入编辑状态并打开编辑页，删除直接交给仓库。
 */
@Composable
internal fun LazyItemScope.CategoryItem(
    category: Category,
    scope: CoroutineScope,
    categoryRepository: CategoryRepositoryInterface,
    editingCategory: MutableState<Category?>,
    categoryName: MutableState<String>,
    selectedIcon: MutableState<String>,
    showAddDialog: MutableState<Boolean>
) {
    Card(modifier = Modifier.fillMaxWidth()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            AssetIconImage(category.icon)
            Text(category.name, style = MaterialTheme.typography.bodyLarge, modifier = Modifier.weight(1f))
            // The name and icon fields are filled before showAddDialog is set, so whatever opens
            // on that flag already sees this category's values. The non-null editingCategory is
            // what CategoryManagementScreen uses to preselect this category's assets.
            IconButton(onClick = {
                editingCategory.value = category
                categoryName.value = category.name
                selectedIcon.value = category.icon
                showAddDialog.value = true
            }) {
                Icon(Icons.Default.Edit, "编辑分类")
            }
            IconButton(onClick = {
                scope.launch {
                    // A failed delete is only logged, under the CategoryManagementScreen tag. The
                    // row gets no error state and nothing is shown to the user.
                    try {
                        categoryRepository.deleteCategory(category)
                    } catch (e: Exception) {
                        Log.e("CategoryManagementScreen", "删除分类失败: ${category.name}", e)
                    }
                }
            }) {
                Icon(Icons.Default.Delete, "删除分类")
            }
        }
    }
}
