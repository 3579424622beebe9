/*
 * Builds the full-screen form for adding or editing a category: a top bar with close and save, a
 * tappable card showing the chosen icon, a single-line name field, and a height-capped asset list
 * with two filter chips. Every editable value lives in a MutableState handed in by the caller, and
 * this screen only reads and writes it, so the caller keeps the state across recompositions and
 * sees each edit. Tapping the icon card only sets showIconPicker to true, and no picker is drawn
 * by this code. Saving passes the trimmed name, the icon and the selected IDs to onSave, and
 * closing calls onDismiss, but neither resets the shared states.
 */
package com.dorvomex.assets.ld.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dorvomex.assets.ld.data.model.Asset
import com.dorvomex.assets.ld.data.model.Category
import com.dorvomex.assets.ld.ui.components.AssetIconImage
import java.text.NumberFormat

/**
 * Keeps the callbacks and shared states as constructor fields so that invoke can be called like a
 * composable function. filteredAssets and currencyFormat are fixed for an instance, while the
 * MutableState fields carry all changes.
 */
internal class AddCategoryFullScreenContent(
    private val editingCategory: Category?,
    private val onDismiss: () -> Unit,
    private val onSave: (String, String, List<String>) -> Unit,
    private val categoryName: MutableState<String>,
    private val selectedIcon: MutableState<String>,
    private val selectedAssetIds: MutableState<Set<String>>,
    private val showIconPicker: MutableState<Boolean>,
    private val context: Context,
    private val filteredAssets: List<Asset>,
    private val currencyFormat: NumberFormat,
    private val assetFilter: MutableState<String>
) {
    /**
     * Calling the instance from a composable scope draws the whole screen. Because categoryName,
     * selectedIcon and assetFilter are read during composition, Compose redraws the parts that
     * depend on them when they change.
     */
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // TopBar
            TopAppBar(
                title = { CategoryTopBarTitle(editingCategory) },
                navigationIcon = { CategoryTopBarNavigation(onDismiss) },
                actions = {
                    CategoryTopBarActions(onSave, categoryName, selectedIcon, selectedAssetIds)
                }
            )

            // Content
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .verticalScroll(rememberScrollState())  // 整体可滚动
                    .padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalAlignment = Alignment.Start
            ) {
                // 图标选择卡片
                Card(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { showIconPicker.value = true },
                    shape = RoundedCornerShape(16.dp)
                ) {
                    // The card content reads selectedIcon.value, so a newly picked icon shows here
                    // without building a new instance.
                    SelectedIconCardContent(selectedIcon, context)
                }

                // 分类名称输入框
                OutlinedTextField(
                    value = categoryName.value,
                    onValueChange = { categoryName.value = it },
                    modifier = Modifier.fillMaxWidth(),
                    label = { CategoryNameLabel() },
                    placeholder = { CategoryNamePlaceholder() },
                    singleLine = true,
                    shape = RoundedCornerShape(12.dp)
                )

                // 关联资产 - 包含标题、筛选器和列表
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // 标题和筛选器
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(
                            text = "选择资产 (可多选)",
                            fontWeight = FontWeight.Medium,
                            style = MaterialTheme.typography.titleMedium
                        )
                        
                        // 筛选标签
                        Row(
					        modifier = Modifier
					            .clip(RoundedCornerShape(20.dp))
					            .background(MaterialTheme.colorScheme.surfaceVariant),
					        horizontalArrangement = Arrangement.spacedBy(0.dp),
					        verticalAlignment = Alignment.Top
					    ) {
					        // A chip counts as selected only when assetFilter equals its exact
					        // literal, so any other value leaves both chips unselected. Tapping a
					        // chip that is already selected writes the same value again and never
					        // clears the filter.
					        FilterChip(
					            selected = assetFilter.value == "未分类",
					            onClick = { assetFilter.value = "未分类" },
					            label = { UnclassifiedFilterLabel() },
					            modifier = Modifier.height(32.dp) // 设置统一高度
					        )
					        // Mirrors the first chip. Both chips use the same 32.dp height, so the
					        // pill-shaped background row keeps a single line height.
					        FilterChip(
					            selected = assetFilter.value == "已分类",
					            onClick = { assetFilter.value = "已分类" },
					            label = { ClassifiedFilterLabel() },
					            modifier = Modifier.height(32.dp) // 设置统一高度同为 32.dp
					        )
                    	}
                    }

                    // 资产列表，高度上限 400.dp
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(max = 400.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // Rows come from filteredAssets as passed to the constructor, and the
                        // chips above only write assetFilter. The rows therefore change only when
                        // the caller builds the screen again with a new list. The list sits inside
                        // a vertically scrolling Column, which is why its height is capped at
                        // 400.dp, since Compose rejects a lazy list measured with unbounded height
                        // inside verticalScroll.
                        items(filteredAssets) { asset ->
                            AssetSelectionItem(
                                asset = asset,
                                currencyFormat = currencyFormat,
                                context = context,
                                selectedAssetIds = selectedAssetIds
                            )
                        }
                    }
                }
            }
        }
    }
}

@Composable
internal fun CategoryTopBarTitle(editingCategory: Category?) {
    // A null editingCategory means a new category, and any non-null category shows the edit title.
    Text(if (editingCategory == null) "添加分类" else "编辑分类")
}

@Composable
internal fun CategoryTopBarNavigation(onDismiss: () -> Unit) {
    // Close only calls onDismiss and leaves the name, icon and selection states as they are.
    IconButton(onClick = onDismiss) {
        Icon(Icons.Default.Close, "关闭")
    }
}

/**
 * 保存按钮：名称不为空时可点，传出名称、图标和选中的资产 ID。
 */
@Composable
internal fun RowScope.CategoryTopBarActions(
    onSave: (String, String, List<String>) -> Unit,
    categoryName: MutableState<String>,
    selectedIcon: MutableState<String>,
    selectedAssetIds: MutableState<Set<String>>
) {
    // The enabled flag is computed during composition from categoryName.value, so it updates as
    // the user types. For example, "  Phones " enables the button and saves "Phones", while a name
    // made only of spaces keeps it disabled. The selected IDs are turned into a new list at click
    // time, in the set's iteration order.
    TextButton(
        onClick = { onSave(categoryName.value.trim(), selectedIcon.value, selectedAssetIds.value.toList()) },
        enabled = categoryName.value.isNotBlank()
    ) {
        Text("保存")
    }
}

@Composable
internal fun ColumnScope.SelectedIconCardContent(selectedIcon: MutableState<String>, context: Context) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The icon string goes to AssetIconImage at 48.dp exactly as stored, with no check here.
        AssetIconImage(selectedIcon.value, 48.dp)
        Text("点击选择图标", color = MaterialTheme.colorScheme.onSurfaceVariant)
    }
}

@Composable
internal fun CategoryNameLabel() {
    Text("分类名称")
}

@Composable
internal fun CategoryNamePlaceholder() {
    Text("例如：数码产品")
}

@Composable
internal fun UnclassifiedFilterLabel() {
    // This literal is the same string the first chip writes into assetFilter, but the label and
    // the stored value are written separately, so changing one does not change the other.
    Text("未分类")
}

@Composable
internal fun ClassifiedFilterLabel() {
    // This literal likewise matches the value the second chip stores, and the two must be kept in
    // step by hand.
    Text("已分类")
}
