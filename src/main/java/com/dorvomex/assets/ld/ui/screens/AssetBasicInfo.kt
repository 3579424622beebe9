package com.dorvomex.assets.ld.ui.screens

import android.util.Log
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FavoriteBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dorvomex.assets.ld.data.model.Asset
import com.dorvomex.assets.ld.ui.components.AssetIconImage
import com.dorvomex.assets.ld.ui.viewmodel.AssetsViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock

/**
 * 基本信息：图标、名称、状态与使用天数，收藏切换，使用中的资产可退役。
 */
@Composable
internal fun AssetBasicInfo(
    asset: Asset,
    usageDays: Int,
    scope: CoroutineScope,
    viewModel: AssetsViewModel,
    onRetire: () -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            AssetIconImage(asset.iconName, 48.dp)
            Column(modifier = Modifier.weight(1f)) {
                Text(asset.name, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
                // 与首页状态筛选一致：有转卖价格的非使用中资产为已出售
                val status = when {
                    asset.isActive -> "使用中"
                    (asset.resalePrice ?: 0.0) > 0 -> "已出售"
                    else -> "已退役"
                }
                Text(
                    "$status · 已使用${usageDays}天",
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            IconButton(onClick = {
                scope.launch {
                    // A failed upload is logged here rather than ending the app.
                    try {
                        viewModel.updateAsset(asset.copy(isFavorite = !asset.isFavorite, updatedAt = Clock.System.now()))
                    } catch (e: Exception) {
                        Log.e("AssetBasicInfo", "更新收藏状态失败", e)
                    }
                }
            }) {
                Icon(
                    if (asset.isFavorite) Icons.Filled.Favorite else Icons.Filled.FavoriteBorder,
                    contentDescription = if (asset.isFavorite) "取消收藏" else "收藏",
                    tint = MaterialTheme.colorScheme.primary
                )
            }
        }
        if (asset.note.isNotBlank()) {
            Text(asset.note, style = MaterialTheme.typography.bodyMedium)
        }
        if (asset.isActive) {
            TextButton(onClick = onRetire) { Text("退役") }
        }
    }
}
