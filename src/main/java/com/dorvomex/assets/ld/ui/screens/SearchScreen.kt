/*
 * Search page that writes the typed text into AssetsViewModel.setSearchQuery and renders
 * viewModel.filteredAssets. The matching itself happens in the view model; this screen only
 * collects its two flows and chooses between a hint, a not-found message and the result list.
 */
package com.dorvomex.assets.ld.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dorvomex.assets.ld.ui.viewmodel.AssetsViewModel

/**
 * 搜索：按名称（忽略大小写）筛选资产，结果以卡片显示。
 */
@Composable
fun SearchScreen(
    onNavigateBack: () -> Unit,
    onAssetClick: (String) -> Unit,
    viewModel: AssetsViewModel = viewModel()
) {
    // The field's value is read back from this flow rather than held locally, so a keystroke
    // appears only once setSearchQuery is reflected in searchQuery.
    val query by viewModel.searchQuery.collectAsState()
    val assets by viewModel.filteredAssets.collectAsState()
    // Remembered with no key, so the date handed to each item stays the one taken when the screen
    // entered composition, even if it stays open past midnight.
    val today = remember { getToday() }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    OutlinedTextField(
                        value = query,
                        onValueChange = { viewModel.setSearchQuery(it) },
                        modifier = Modifier.fillMaxWidth().padding(end = 16.dp),
                        placeholder = { Text("搜索资产名称") },
                        singleLine = true
                    )
                },
                navigationIcon = {
                    IconButton(onClick = onNavigateBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "返回")
                    }
                }
            )
        }
    ) { paddingValues ->
        if (query.isBlank() || assets.isEmpty()) {
            // A blank query always shows the prompt, even when filteredAssets is not empty. The
            // not-found text appears only for a non-blank query with no matches.
            Box(modifier = Modifier.fillMaxSize().padding(paddingValues), contentAlignment = Alignment.Center) {
                Text(
                    if (query.isBlank()) "输入名称搜索资产" else "未找到相关资产",
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(paddingValues),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                // Rows are keyed by asset id, so they keep their state when the results reorder.
                // Duplicate ids in filteredAssets would make LazyColumn throw.
                items(assets, key = { it.id }) { asset ->
                    AssetListItem(asset, viewModel, today, onAssetClick, isGridMode = false)
                }
            }
        }
    }
}
