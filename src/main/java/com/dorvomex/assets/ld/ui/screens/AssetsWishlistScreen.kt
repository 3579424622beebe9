/*
 * Shows the wishlist as a summary card of totals, a row of three filter chips and a scrolling list
 * of wish cards, with a floating button that starts adding a wish. All data comes from
 * WishlistViewModel as three state flows collected here. The chips call setFilter with the same
 * label string that selectedFilter is compared against, and the view model then supplies the
 * matching filteredWishlistItems. Tapping a card hands an id to onNavigateToWishlistDetail. The
 * screen keeps no state of its own beyond a remembered currency formatter.
 */
package com.dorvomex.assets.ld.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dorvomex.assets.ld.ui.viewmodel.WishlistViewModel
import java.text.NumberFormat
import java.util.Locale

/**
 * 心愿单屏幕：统计、过滤（全部/已实现/未实现）和心愿列表
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AssetsWishlistScreen(
    onNavigateToAddWishlist: () -> Unit,
    onNavigateToWishlistDetail: (String) -> Unit,
    viewModel: WishlistViewModel = viewModel()
) {
    // Each collectAsState call recomposes the screen when its flow emits, so the list, the totals
    // and the chip selection update independently of one another.
    val items by viewModel.filteredWishlistItems.collectAsState()
    val stats by viewModel.wishlistStats.collectAsState()
    val selectedFilter by viewModel.selectedFilter.collectAsState()
    // remember keeps one formatter for the life of this composition instead of building one on
    // every recomposition; with Locale.CHINA an amount of 1234.5 prints as ¥1,234.50.
    val currencyFormat = remember { NumberFormat.getCurrencyInstance(Locale.CHINA) }

    Scaffold(
        topBar = { TopAppBar(title = { Text("心愿单") }) },
        floatingActionButton = {
            FloatingActionButton(onClick = onNavigateToAddWishlist) {
                Icon(Icons.Default.Add, contentDescription = "添加心愿")
            }
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
        ) {
            // 统计信息（始终统计全部心愿）
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp)
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Text("总金额 ${currencyFormat.format(stats.totalAmount)}")
                    Text("共${stats.totalCount}个 · 已实现${stats.achievedCount}个")
                }
            }

            // 过滤条件
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The labels double as filter values. A chip is selected only when selectedFilter
                // equals its label exactly, so a value that matches none of the three leaves every
                // chip unselected.
                listOf("全部", "已实现", "未实现").forEach { filter ->
                    FilterChip(
                        selected = selectedFilter == filter,
                        onClick = { viewModel.setFilter(filter) },
                        label = { FilterChipLabel(filter) }
                    )
                }
            }

            LazyColumn(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // item.id is the lazy-list key, so ids must be unique within the list because
                // Compose rejects duplicate keys. Stable keys also let rows keep their state when
                // the filter removes or reorders items.
                items(items, key = { it.id }) { item ->
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp)
                            // 刷新会重新生成本地 id，云端 id 不变，所以优先用云端 id 打开详情
                            .clickable { onNavigateToWishlistDetail(item.cloudRecordId ?: item.id) }
                    ) {
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(16.dp),
                            horizontalArrangement = Arrangement.SpaceBetween,
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            Column {
                                Text(item.name, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                                // isAchieved picks between the same two status words that serve as
                                // chip labels.
                                Text(
                                    if (item.isAchieved) "已实现" else "未实现",
                                    style = MaterialTheme.typography.bodySmall,
                                    color = MaterialTheme.colorScheme.onSurfaceVariant
                                )
                            }
                            // The price uses the same CNY formatter as the summary totals.
                            Text(currencyFormat.format(item.price), style = MaterialTheme.typography.titleMedium)
                        }
                    }
                }
            }
        }
    }
}
