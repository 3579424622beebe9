/*
 * Shows one category tab's text as the category name. The text is bold only when the shared
 * selected index equals this tab's index, so reading that state makes the label recompose whenever
 * the selection changes.
 */
package com.dorvomex.assets.ld.ui.components

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import com.dorvomex.assets.ld.data.AssetIcons

@Composable
internal fun CategoryTabLabel(
    category: AssetIcons.IconCategory,
    index: Int,
    selectedCategoryIndex: MutableState<Int>
) {
    Text(
        text = category.name,
        style = MaterialTheme.typography.labelMedium,
        fontWeight = if (selectedCategoryIndex.value == index) FontWeight.Bold else FontWeight.Normal
    )
}
