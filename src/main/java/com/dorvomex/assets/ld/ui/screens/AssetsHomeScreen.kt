package com.dorvomex.assets.ld.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ArrowDownward
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dorvomex.assets.ld.data.AppDatabaseModule
import com.dorvomex.assets.ld.data.AppSettingsManager
import com.dorvomex.assets.ld.data.model.Asset
import com.dorvomex.assets.ld.data.model.Category
import com.dorvomex.assets.ld.ui.components.AssetCard
import com.dorvomex.assets.ld.ui.components.formatAmount
import com.dorvomex.assets.ld.ui.viewmodel.AssetsViewModel
import kotlinx.datetime.LocalDate

private val statusFilters = listOf("全部", "使用中", "已出售", "已退役", "收藏中")
private val sortTypes = listOf("默认", "金额", "次数", "天数", "日均成本", "购入日期")

/**
 * 资产写入 categoryId 时用的分类 ID，与 saveCategory 相同：优先 cloudRecordId，其次 localId，最后 id。
 */
internal fun Category.assetCategoryId(): String = cloudRecordId ?: localId ?: id

/**
 * 首页：总计、分类/状态筛选、排序和资产卡片（宫格或列表，取决于设置）。
 */
@Composable
fun AssetsHomeScreen(
    onAssetClick: (String) -> Unit,
    onAddAsset: () -> Unit,
    onSearch: () -> Unit,
    viewModel: AssetsViewModel = viewModel()
) {
    val context = LocalContext.current
    val settingsManager = remember { AppSettingsManager.getInstance(context) }
    val useAdaptiveGrid by settingsManager.useAdaptiveGrid.collectAsState(initial = false)
    val homeTotalAmountThreshold by settingsManager.homeTotalAmountThreshold.collectAsState(initial = 0)
    val categoryRepository = remember { AppDatabaseModule.getCategoryRepository(context) }
    val categories by remember { categoryRepository.getAllCategories() }.collectAsState(initial = emptyList())

    val assets by viewModel.filteredAssets.collectAsState()
    val stats by viewModel.totalAssetsStats.collectAsState()
    val selectedCategoryId by viewModel.selectedCategoryId.collectAsState()
    val selectedStatus by viewModel.selectedStatus.collectAsState()
    val sortType by viewModel.sortType.collectAsState()
    val sortAscending by viewModel.sortAscending.collectAsState()
    val today = remember { getToday() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("我的资产") },
                actions = {
                    IconButton(onClick = onSearch) { Icon(Icons.Default.Search, "搜索") }
                }
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = onAddAsset) { Icon(Icons.Default.Add, "添加资产") }
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier.fillMaxSize().padding(paddingValues),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // 总计
            Card(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(16.dp),
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    HomeStat("总资产", formatAmount(stats.totalValue, homeTotalAmountThreshold))
                    HomeStat("资产数", "${stats.totalCount}")
                    HomeStat("日均成本", formatAmount(stats.totalDailyCost, homeTotalAmountThreshold))
                }
            }

            // 分类筛选：null 为全部，"未分类" 为没有分类的资产
            ChipRow {
                FilterChip(
                    selected = selectedCategoryId == null,
                    onClick = { viewModel.setCategoryFilter(null) },
                    label = { Text("全部分类") }
                )
                categories.forEach { category ->
                    val id = category.assetCategoryId()
                    FilterChip(
                        selected = selectedCategoryId == id,
                        onClick = { viewModel.setCategoryFilter(id) },
                        label = { Text(category.name) }
                    )
                }
                FilterChip(
                    selected = selectedCategoryId == "未分类",
                    onClick = { viewModel.setCategoryFilter("未分类") },
                    label = { Text("未分类") }
                )
            }

            // 状态筛选
            ChipRow {
                statusFilters.forEach { status ->
                    FilterChip(
                        selected = selectedStatus == status,
                        onClick = { viewModel.setStatusFilter(status) },
                        label = { Text(status) }
                    )
                }
            }

            // 排序与顺序
            ChipRow {
                sortTypes.forEach { type ->
                    FilterChip(
                        selected = sortType == type,
                        onClick = { viewModel.setSortType(type) },
                        label = { Text(type) }
                    )
                }
                IconButton(onClick = { viewModel.toggleSortOrder() }) {
                    Icon(
                        if (sortAscending) Icons.Default.ArrowUpward else Icons.Default.ArrowDownward,
                        if (sortAscending) "升序" else "降序"
                    )
                }
            }

            if (assets.isEmpty()) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    Text("暂无资产", color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            } else if (useAdaptiveGrid) {
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(160.dp),
                    contentPadding = PaddingValues(16.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    items(assets, key = { it.id }) { asset ->
                        AssetListItem(asset, viewModel, today, onAssetClick, isGridMode = true)
                    }
                }
            } else {
                LazyColumn(
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    items(assets, key = { it.id }) { asset ->
                        AssetListItem(asset, viewModel, today, onAssetClick, isGridMode = false)
                    }
                }
            }
        }
    }
}

@Composable
private fun HomeStat(label: String, value: String) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(label, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(value, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun ChipRow(content: @Composable () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) { content() }
}

/**
 * 一张资产卡片，附加费用按资产 ID 读取；点击时传出 asset.id。首页与搜索共用。
 */
@Composable
internal fun AssetListItem(
    asset: Asset,
    viewModel: AssetsViewModel,
    today: LocalDate,
    onAssetClick: (String) -> Unit,
    isGridMode: Boolean
) {
    val extraCosts by remember(asset.id) { viewModel.getExtraCostsForAsset(asset.id) }
        .collectAsState(initial = emptyList())
    AssetCard(
        asset = asset,
        extraCosts = extraCosts,
        usageDays = asset.getUsageDays(today),
        dailyCost = asset.getDailyCost(extraCosts, today),
        onClick = { onAssetClick(asset.id) },
        isGridMode = isGridMode
    )
}
