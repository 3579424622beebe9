/*
 * Renders two asset detail card bodies in Compose, plus the suspend helpers that change an asset's
 * usage count. The usage card shows the count and cost per use, and offers a decrement button and
 * an undo button. Each button launches a coroutine in the caller's scope. That coroutine copies
 * the asset with a new count and timestamp, hands it to AssetsViewModel.updateAsset, and logs any
 * exception instead of rethrowing it. The progress card only formats a percentage, a completion
 * date and current and target figures that its caller has already computed.
 */
package com.dorvomex.assets.ld.ui.screens

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Undo
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dorvomex.assets.ld.data.model.Asset
import com.dorvomex.assets.ld.data.model.ExtraCost
import com.dorvomex.assets.ld.ui.viewmodel.AssetsViewModel
import java.text.NumberFormat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.datetime.LocalDate

/**
 * 资产详情卡片
 * 显示使用次数统计和操作按钮
 */
@Composable
internal fun ColumnScope.AssetDetailCardContent(
    asset: Asset,
    currencyFormat: NumberFormat,
    extraCosts: State<List<ExtraCost>>,
    scope: CoroutineScope,
    viewModel: AssetsViewModel
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(
            text = "使用次数",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold
        )
        
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column {
                Text(
                    text = "使用次数",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                Text(
                    text = "${asset.usageCount}次",
                    style = MaterialTheme.typography.headlineSmall
                )
            }
            Column(horizontalAlignment = Alignment.End) {
                Text(
                    text = "每次使用",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
                // Reading extraCosts.value here subscribes this composable to that State, so the
                // cost per use recomposes whenever the extra cost list changes.
                Text(
                    text = currencyFormat.format(asset.getCostPerUse(extraCosts.value)),
                    style = MaterialTheme.typography.headlineSmall
                )
            }
        }
        
        // Both buttons pass the asset captured at this composition, so each new count is computed
        // from that snapshot rather than from a fresh read.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceEvenly
        ) {
            // 减少按钮，仅在次数大于 0 时生效
            IconButton(
                onClick = {
                    if (asset.usageCount > 0) {
                        // The count check happens at click time on the captured asset, so a click
                        // at zero launches nothing.
                        scope.launch { recordUsage(asset, viewModel) }
                    }
                },
                modifier = Modifier
                    .background(
                        color = Color(0xFFF44336).copy(alpha = 0.1f),
                        shape = RoundedCornerShape(8.dp)
                    )
            ) {
                Icon(Icons.Filled.Remove, contentDescription = "-1")
            }
            
            // Undo has no guard and no record of a previous decrement: every click adds one.
            IconButton(
                onClick = {
                    scope.launch { undoUsage(asset, viewModel) }
                },
                modifier = Modifier
                    .background(
                        color = Color(0xFF2196F3).copy(alpha = 0.1f),
                        shape = RoundedCornerShape(8.dp)
                    )
            ) {
                Icon(Icons.AutoMirrored.Filled.Undo, contentDescription = "-1.1")
            }
        }
    }
}

/**
 * Target progress card. It takes progress as a percentage that may exceed 100, and uses
 * isUsageCount to choose count wording or day wording.
 */
@Composable
internal fun AssetDetailCardContent(
    asset: Asset,
    currencyFormat: NumberFormat,
    progress: Double,
    completionDate: LocalDate?,
    usageDays: Int,
    targetCount: Int,
    targetDays: Int
) {
    Column(modifier = Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("目标进度", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
        // The same dailyPrice value is labelled as a per-use target when isUsageCount is true and
        // as a per-day target otherwise.
        Text(
            "${if (asset.isUsageCount) "次均" else "日均"}目标：${currencyFormat.format(asset.dailyPrice)}",
            style = MaterialTheme.typography.bodyMedium
        )
        // 进度条
        val progressValue = remember(progress) { { (progress / 100).coerceIn(0.0, 1.0).toFloat() } }
        // The lambda divides the percentage by 100 and clamps it to 0..1, so 42.5 becomes 0.425
        // and 150 becomes 1.0. Remembering it keyed on progress rebuilds it only when progress
        // changes.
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
            Text(
                if (asset.isUsageCount) "当前：${asset.usageCount}次" else "当前：${usageDays}天",
                style = MaterialTheme.typography.bodySmall
            )
            Text(
                if (asset.isUsageCount) "目标：${targetCount}次" else "目标：${targetDays}天",
                style = MaterialTheme.typography.bodySmall
            )
        }
        // The text is unclamped and rounded to one decimal, so 66.666 shows as 66.7 and 150 shows
        // as 150.0. String.format uses the default locale's decimal separator.
        Text("进度：${String.format("%.1f", progress)}%", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyLarge)
        // The completion line needs both a reached target and a known date; a null date hides it
        // even at 100% or more.
        if (progress >= 100.0 && completionDate != null) {
            Text("完成时间：${completionDate.formatDate()}", color = Color(0xFF4CAF50), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

/**
 * "-1" 按钮：使用次数减 1（按钮只在次数大于 0 时调用）
 */
internal suspend fun recordUsage(asset: Asset, viewModel: AssetsViewModel) {
    // coerceAtLeast keeps the count from going below zero if this is called at zero, so 3 becomes
    // 2 and 0 stays 0. updatedAt is restamped with the current instant.
    updateUsage(viewModel, asset.copy(usageCount = (asset.usageCount - 1).coerceAtLeast(0), updatedAt = Clock.System.now()))
}

/**
 * 撤销按钮：撤销一次减少，使用次数加 1
 */
internal suspend fun undoUsage(asset: Asset, viewModel: AssetsViewModel) {
    // There is no upper bound here; the count simply rises by one, for example from 2 to 3.
    updateUsage(viewModel, asset.copy(usageCount = asset.usageCount + 1, updatedAt = Clock.System.now()))
}

/** 保存新的使用次数；上传失败只记录日志，不让按钮的协程结束应用 */
private suspend fun updateUsage(viewModel: AssetsViewModel, asset: Asset) {
    // Because exceptions are caught here, a failed update only writes a log entry and the UI gets
    // no error signal. The screen keeps showing whatever count the view model last published.
    try {
        viewModel.updateAsset(asset)
    } catch (e: Exception) {
        Log.e("AssetDetailCardContent", "更新使用次数失败", e)
    }
}

/** 扩展形式的 [formatDate]，例如 2024-03-05 显示为 "2024年3月5日" */
internal fun LocalDate.formatDate(): String = formatDate(this)
