package com.dorvomex.assets.ld.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dorvomex.assets.ld.data.repository.SyncResult
import com.dorvomex.assets.ld.ui.components.BackTopAppBar
import com.dorvomex.assets.ld.ui.viewmodel.SyncViewModel

/**
 * 高级设置屏幕：自定义设置入口、手动同步和用户协议
 *
 * @param onNavigateBack 返回回调
 * @param onNavigateToCustomSettings 其目的地打开自定义设置
 */
@Composable
fun AdvancedSettingsScreen(
    onNavigateBack: () -> Unit,
    onNavigateToCustomSettings: () -> Unit,
    syncViewModel: SyncViewModel = viewModel()
) {
    val context = LocalContext.current
    val isSyncing by syncViewModel.isSyncing.collectAsState()
    val syncResult by syncViewModel.syncResult.collectAsState()

    Scaffold(
        topBar = {
            BackTopAppBar("高级设置", onNavigateBack)
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            Card(modifier = Modifier.fillMaxWidth()) {
                AdvancedSettingsRow(Icons.Default.Tune, "自定义设置", onNavigateToCustomSettings)
            }

            // 手动同步
            Card(modifier = Modifier.fillMaxWidth()) {
                AdvancedSettingsRow(Icons.Default.Sync, "立即同步") {
                    if (!isSyncing) syncViewModel.sync()
                }
                if (isSyncing) {
                    CircularProgressIndicator(modifier = Modifier.padding(16.dp).size(24.dp))
                }
                syncResult?.let { result ->
                    Text(
                        text = when (result) {
                            is SyncResult.Success -> result.message
                            is SyncResult.Error -> result.message
                        },
                        color = if (result is SyncResult.Error) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
                    )
                }
            }

            Card(modifier = Modifier.fillMaxWidth()) {
                AdvancedSettingsAgreementContent(context)
            }
        }
    }
}

@Composable
private fun AdvancedSettingsRow(
    icon: ImageVector,
    title: String,
    onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(icon, contentDescription = null, modifier = Modifier.size(24.dp), tint = MaterialTheme.colorScheme.primary)
        Spacer(modifier = Modifier.width(16.dp))
        Text(title, style = MaterialTheme.typography.bodyLarge)
    }
}
