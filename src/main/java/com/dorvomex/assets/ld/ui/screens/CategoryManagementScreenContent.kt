/*
 * Shows the body of a category management screen, built entirely from state handed in by the
 * caller. The class keeps nothing of its own: it reads the categories State on each composition
 * and passes the same MutableState holders, scope and repository to every CategoryItem. Writes
 * made by the add button or by an item therefore land in holders the caller shares, such as the
 * showAddDialog flag.
 */
package com.dorvomex.assets.ld.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dorvomex.assets.ld.data.model.Category
import com.dorvomex.assets.ld.data.repository.CategoryRepositoryInterface

import kotlinx.coroutines.CoroutineScope

// Scaffold content: an empty-state prompt with an add button, or the list of categories.
internal class CategoryManagementScreenContent(
    private val modifier: Modifier,
    private val categories: State<List<Category>>,
    private val scope: CoroutineScope,
    private val categoryRepository: CategoryRepositoryInterface,
    private val categoryName: MutableState<String>,
    private val selectedIcon: MutableState<String>,
    private val editingCategory: MutableState<Category?>,
    private val showAddDialog: MutableState<Boolean>
) {
    /**
     * Called with the scaffold's inner padding, which both branches apply after fillMaxSize so the
     * content stays clear of the scaffold's bars. Reading categories.value here makes the switch
     * between the empty and list branches recompose whenever the list changes.
     */
    @Composable
    operator fun invoke(paddingValues: PaddingValues) {
        if (categories.value.isEmpty()) {
            Box(
                modifier = modifier
                    .fillMaxSize()
                    .padding(paddingValues),
                contentAlignment = Alignment.Center
            ) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Text(
                        text = "暂无分类",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyLarge
                    )
                    // Resets the shared form holders before raising showAddDialog: the name is
                    // cleared, the icon goes back to a fixed default key, and editingCategory
                    // becomes null. Values left over from an earlier edit are therefore never
                    // present when the flag turns true.
                    TextButton(
                        onClick = {
                            categoryName.value = ""
                            selectedIcon.value = "icon_01"
                            editingCategory.value = null
                            showAddDialog.value = true
                        }
                    ) {
                        AddCategoryButtonContent()
                    }
                }
            }
            // Returning here keeps the LazyColumn from being composed for an empty list.
            return
        }

        LazyColumn(
            modifier = modifier
                .fillMaxSize()
                .padding(paddingValues),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // No key is given, so each item's composition state follows its position in the list
            // rather than the category itself.
            items(categories.value) { category ->
                CategoryItem(
                    category = category,
                    scope = scope,
                    categoryRepository = categoryRepository,
                    editingCategory = editingCategory,
                    categoryName = categoryName,
                    selectedIcon = selectedIcon,
                    showAddDialog = showAddDialog
                )
            }
        }
    }
}

/**
 * Declared on RowScope because a TextButton content lambda runs in that scope, so it can only be
 * called inside such a Row-scoped block.
 */
@Composable
internal fun RowScope.AddCategoryButtonContent() {
    Text("添加分类")
}
