/*
 * Shows a near full-screen dialog for picking an icon from AssetIcons. One state holds the
 * selected tab index and is shared by the tab row and the grid: the tab row receives the state
 * object, and the grid reads the icons of the category at that index, so a change recomposes the
 * grid. Each cell draws its icon through AssetIconImage and gets a click action built from the two
 * callbacks and that icon name.
 */
package com.dorvomex.assets.ld.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.dorvomex.assets.ld.data.AssetIcons

/**
 * 图标选择对话框：标题栏、图标分类标签和当前分类的图标网格。点选图标即返回并关闭。
 */
@Composable
fun IconPickerDialog(
    onIconSelected: (String) -> Unit,
    onDismiss: () -> Unit
) {
    val categories = AssetIcons.categories
    // Plain remember rather than saveable state, so each time the dialog opens it starts on the
    // first category; categories must not be empty, since index 0 is read at once.
    val selectedCategoryIndex = remember { mutableStateOf(0) }
    // Turning off the platform default width lets the card take 95% of the screen width and 80% of
    // its height.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Card(
            modifier = Modifier.fillMaxWidth(0.95f).fillMaxHeight(0.8f),
            shape = RoundedCornerShape(24.dp)
        ) {
            Column(modifier = Modifier.fillMaxWidth()) {
                IconPickerHeader(onDismiss)
                CategoryTabRow(categories = categories, selectedCategoryIndex = selectedCategoryIndex)
                val icons = categories[selectedCategoryIndex.value].icons
                // Adaptive(56.dp) fits as many columns of at least 56dp as the card width allows,
                // so the number of cells per row follows the screen size.
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(56.dp),
                    contentPadding = PaddingValues(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    items(
                        count = icons.size,
                        key = IndexedItemKey({ it }, icons),
                        span = IndexedItemSpan({ _, _ -> GridItemSpan(1) }, icons),
                        contentType = IndexedItemContentType(DefaultContentType, icons)
                    ) { index ->
                        val icon = icons[index]
                        Box(
                            modifier = Modifier
                                .size(56.dp)
                                .clip(RoundedCornerShape(12.dp))
                                .clickable(onClick = IconSelectAction(onIconSelected, icon, onDismiss)),
                            contentAlignment = Alignment.Center
                        ) {
                            AssetIconImage(icon)
                        }
                    }
                }
            }
        }
    }
}
