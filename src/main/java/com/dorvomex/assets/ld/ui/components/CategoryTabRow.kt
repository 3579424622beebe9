/*
 * Puts the category tabs in a horizontally scrollable Material 3 tab row whose indicator follows
 * the shared selected index. The same MutableState is passed down, so a tab click writes the index
 * and this row, the tabs and every label read it.
 */
package com.dorvomex.assets.ld.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dorvomex.assets.ld.data.AssetIcons

@Composable
internal fun CategoryTabRow(
    categories: List<AssetIcons.IconCategory>,
    selectedCategoryIndex: MutableState<Int>
) {
    ScrollableTabRow(
        selectedTabIndex = selectedCategoryIndex.value,
        modifier = Modifier.fillMaxWidth(),
        containerColor = MaterialTheme.colorScheme.surface,
        contentColor = MaterialTheme.colorScheme.primary,
        edgePadding = 12.dp
    ) {
        CategoryTabs(
            categories = categories,
            selectedCategoryIndex = selectedCategoryIndex
        )
    }
}
