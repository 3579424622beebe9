/*
 * Draws the statistics time filter as a Compose panel. A top row of four chips picks the range
 * type. For week, month or year, a sideways-scrolling row of chips lists the available periods;
 * the ALL type shows no second row. Every State is read during composition, so a change to any of
 * them redraws the panel. Clicks go only to model.setTimeRangeType or model.setSelectedTime, and
 * the panel keeps no selection of its own. Content is a ColumnScope extension, so the caller must
 * invoke it inside a Column.
 */
package com.dorvomex.assets.ld.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.dorvomex.assets.ld.ui.viewmodel.StatisticsViewModel

import kotlinx.datetime.LocalDate

/**
 * Takes the States themselves rather than their values. Reading .value inside Content is what ties
 * each chip's selected flag to the model's current data.
 */
@OptIn(ExperimentalMaterial3Api::class)
internal class AssetsStatisticsColumnContent(
    private val model: StatisticsViewModel,
    private val timeRangeType: State<StatisticsViewModel.TimeRangeType>,
    private val availableWeeks: State<List<LocalDate>>,
    private val selectedTime: State<LocalDate?>,
    private val availableMonths: State<List<StatisticsViewModel.YearMonth>>,
    private val availableYears: State<List<Int>>

) {

    @Composable
    fun ColumnScope.Content() {

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // 时间范围选择
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Each chip gets weight(1f), so the four chips split the row width equally. Only
                // the chip whose type equals timeRangeType is selected. Clicking a chip hands its
                // type to the model and leaves selectedTime untouched here.
                listOf(
                    "周" to StatisticsViewModel.TimeRangeType.WEEK,
                    "月" to StatisticsViewModel.TimeRangeType.MONTH,
                    "年" to StatisticsViewModel.TimeRangeType.YEAR,
                    "全部" to StatisticsViewModel.TimeRangeType.ALL
                ).forEach { (label, type) ->
                    FilterChip(
                        selected = timeRangeType.value == type,
                        onClick = { model.setTimeRangeType(type) },
                        label = { FilterChipLabel(label) },
                        modifier = Modifier.weight(1f)
                    )
                }
            }

            // 显示周选择器
            if (timeRangeType.value == StatisticsViewModel.TimeRangeType.WEEK && availableWeeks.value.isNotEmpty()) {
                // Shown only while WEEK is chosen and at least one week exists. horizontalScroll
                // lets a long list overflow sideways, and rememberScrollState keeps the scroll
                // offset across recompositions.
                Row(
                    modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // A null selectedTime leaves every week chip unselected through the elvis
                    // false.
                    availableWeeks.value.forEach { weekStart ->
                        FilterChip(
                            selected = selectedTime.value?.let { date ->
                                // 获取选中日期所在周的周一
                                val currentDayOfWeek = date.dayOfWeek.ordinal + 1
                                // Both branches give currentDayOfWeek - 1, so a Monday subtracts 0
                                // and a Sunday subtracts 6.
                                val daysToSubtract =
                                    if (currentDayOfWeek == 1) 0 else currentDayOfWeek - 1
                                // Compares the Monday of the selected date's week with weekStart.
                                // A week chip can therefore appear selected only if its weekStart
                                // is itself a Monday.
                                LocalDate.fromEpochDays(date.toEpochDays() - daysToSubtract) == weekStart
                            } ?: false,
                            onClick = {
                                model.setSelectedTime(weekStart)
                            },
                            label = { WeekLabel(weekStart) }
                        )
                    }
                }
            }

            // 显示月份选择器
            if (timeRangeType.value == StatisticsViewModel.TimeRangeType.MONTH && availableMonths.value.isNotEmpty()) {
                Row(
                    modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // A month chip counts as selected when the selected date has the same year and
                    // month number, whatever its day. A click stores the first day of that month.
                    availableMonths.value.forEach { month ->
                        FilterChip(
                            selected = selectedTime.value?.let { date ->
                                date.year == month.year && date.monthNumber == month.month
                            } ?: false,
                            onClick = {
                                model.setSelectedTime(
                                    LocalDate(
                                        month.year,
                                        month.month,
                                        1
                                    )
                                )
                            },
                            label = { MonthLabel(month) }
                        )
                    }
                }
            }

            // 显示年选择器
            if (timeRangeType.value == StatisticsViewModel.TimeRangeType.YEAR && availableYears.value.isNotEmpty()) {
                Row(
                    modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    // A year chip is selected when the year matches, and clicking it stores
                    // January 1 of that year as the selected time.
                    availableYears.value.forEach { year ->
                        FilterChip(
                            selected = selectedTime.value?.let { date ->
                                date.year == year
                            } ?: false,
                            onClick = { model.setSelectedTime(LocalDate(year, 1, 1)) },
                            label = { YearLabel(year) }
                        )
                    }
                }
            }
        }
    }
}
