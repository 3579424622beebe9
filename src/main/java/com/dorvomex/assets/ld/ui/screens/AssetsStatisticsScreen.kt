package com.dorvomex.assets.ld.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Category
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dorvomex.assets.ld.ui.viewmodel.StatisticsViewModel
import java.text.NumberFormat
import java.util.Locale
import kotlinx.datetime.LocalDate

/**
 * 资产统计屏幕：时间范围选择、统计数据和分类统计
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AssetsStatisticsScreen(
    onNavigateToCategoryManagement: () -> Unit,
    viewModel: StatisticsViewModel = viewModel()
) {
    // AssetsStatisticsColumnContent takes the State objects themselves, so these are not read with by.
    val timeRangeType = viewModel.selectedTimeRangeType.collectAsState()
    val availableWeeks = viewModel.availableWeeks.collectAsState()
    val selectedTime = viewModel.selectedTime.collectAsState()
    val availableMonths = viewModel.availableMonths.collectAsState()
    val availableYears = viewModel.availableYears.collectAsState()
    val statisticsData by viewModel.statisticsData.collectAsState()
    val categoryStats by viewModel.categoryStats.collectAsState()
    val currencyFormat = remember { NumberFormat.getCurrencyInstance(Locale.CHINA) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("统计") },
                actions = {
                    IconButton(onClick = onNavigateToCategoryManagement) {
                        Icon(Icons.Default.Category, contentDescription = "分类管理")
                    }
                }
            )
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .verticalScroll(rememberScrollState())
        ) {
            val columnContent = remember(viewModel) {
                AssetsStatisticsColumnContent(
                    viewModel, timeRangeType, availableWeeks, selectedTime, availableMonths, availableYears
                )
            }
            with(columnContent) { Content() }

            // 统计数据
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp)
            ) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    StatisticsRow("购入总价", currencyFormat.format(statisticsData.purchaseAmount))
                    StatisticsRow("购入数量", "${statisticsData.purchaseCount}")
                    StatisticsRow("回收总价", currencyFormat.format(statisticsData.saleAmount))
                    StatisticsRow("回收数量", "${statisticsData.saleCount}")
                    StatisticsRow("每日成本", currencyFormat.format(statisticsData.currentDailyCost))
                    StatisticsRow("周期成本", currencyFormat.format(statisticsData.periodDailyTotal))
                    StatisticsRow("周期日均成本", currencyFormat.format(statisticsData.averageDailyCost))
                    StatisticsRow("资产总额", currencyFormat.format(statisticsData.totalAssetValue))
                }
            }

            // 分类统计
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 8.dp)
            ) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Text("分类统计", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                    categoryStats.forEach { stat ->
                        StatisticsRow(
                            stat.category?.name ?: "未分类",
                            "${stat.count}件 · ${currencyFormat.format(stat.totalAmount)} · " +
                                String.format(Locale.CHINA, "%.1f%%", stat.percentage)
                        )
                    }
                }
            }
        }
    }
}

@Composable
private fun StatisticsRow(label: String, value: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Text(label, style = MaterialTheme.typography.bodyMedium)
        Text(value, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium)
    }
}

@Composable
internal fun FilterChipLabel(label: String) {
    Text(label)
}

@Composable
internal fun WeekLabel(weekStart: LocalDate) {
    Text("${weekStart.monthNumber}月${weekStart.dayOfMonth}日")
}

@Composable
internal fun MonthLabel(month: StatisticsViewModel.YearMonth) {
    Text("${month.year}年${month.month}月")
}

@Composable
internal fun YearLabel(year: Int) {
    Text("${year}年")
}
