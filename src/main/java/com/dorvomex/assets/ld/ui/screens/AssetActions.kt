package com.dorvomex.assets.ld.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dorvomex.assets.ld.data.model.Asset
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * 记录信息：资产的创建与最近更新日期（编辑、删除在顶栏，退役与收藏在基本信息卡片）。
 */
@Composable
internal fun AssetActions(asset: Asset) {
    val tz = TimeZone.currentSystemDefault()
    Column(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Text(
            "创建于 ${formatDate(asset.createdAt.toLocalDateTime(tz).date)}",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Text(
            "更新于 ${formatDate(asset.updatedAt.toLocalDateTime(tz).date)}",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}
