package com.dorvomex.assets.ld.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dorvomex.assets.ld.data.model.Asset
import kotlinx.datetime.LocalDate
import java.text.NumberFormat

/**
 * Shows a progress card. progress is a percentage, not a fraction, and may be above 100.
 */
@Composable
internal fun AssetDetailCardContent(
    asset: Asset,
    currencyFormat: NumberFormat,
    progress: Double,
    completionDate: kotlinx.datetime.LocalDate?,
    usageDays: Int,
    targetCount: Int,
    targetDays: Int
) {
    Column(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("目标进度", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        Text(
            "${if (asset.isUsageCount) "次均" else "日均"}目标：${currencyFormat.format(asset.dailyPrice)}",
            style = MaterialTheme.typography.bodyMedium
        )
        // 进度条
        val progressValue = remember(progress) { { (progress / 100).coerceIn(0.0, 1.0).toFloat() } }
        // The bar scales and clamps the percentage: 45.0 gives 0.45, 150.0 stays at 1.0, and
        // negative values show an empty bar.
        LinearProgressIndicator(
            progress = progressValue,
            modifier = Modifier
                .fillMaxWidth()
                .height(8.dp),
            color = Color(0xFF4CAF50),
            trackColor = Color(0xFFE0E0E0)
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top
        ) {
            // Usage-count assets compare asset.usageCount with targetCount; others compare
            // usageDays with targetDays, matching the per-use or per-day label.
            Text(
                if (asset.isUsageCount) "当前：${asset.usageCount}次" else "当前：${usageDays}天",
                style = MaterialTheme.typography.bodySmall
            )
            Text(
                if (asset.isUsageCount) "目标：${targetCount}次" else "目标：${targetDays}天",
                style = MaterialTheme.typography.bodySmall
            )
        }
        // Unclamped here, so 150.0 prints as 150.0%. One decimal in the default locale, e.g. 66.66
        // becomes 66.7.
        Text("进度：${String.format("%.1f", progress)}%", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyLarge)
        // Hidden until progress reaches 100 and a completion date is known.
        if (progress >= 100.0 && completionDate != null) {
            Text("完成时间：${completionDate.formatDate()}", color = Color(0xFF4CAF50), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/** 扩展形式的 [formatDate]，例如 2024-03-05 显示为 "2024年3月5日" */
internal fun LocalDate.formatDate(): String = formatDate(this)
