/*
 * Adds one Material Tab per category and marks a tab as selected when its position equals the
 * shared index. Clicking a tab stores its position in that state, which recomposes the row, these
 * tabs and each label.
 */
package com.dorvomex.assets.ld.ui.components

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Tab
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dorvomex.assets.ld.data.AssetIcons

@Composable
internal fun CategoryTabs(
    categories: List<AssetIcons.IconCategory>,
    selectedCategoryIndex: MutableState<Int>
) {
    categories.forEachIndexed { index, category ->
        Tab(
            selected = selectedCategoryIndex.value == index,
            onClick = remember(index) { { selectedCategoryIndex.value = index } },
            modifier = Modifier.padding(horizontal = 4.dp),
            text = {
                CategoryTabLabel(
                    category = category,
                    index = index,
                    selectedCategoryIndex = selectedCategoryIndex
                )
            }
        )
    }
}
