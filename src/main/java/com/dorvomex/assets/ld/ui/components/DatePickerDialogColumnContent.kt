/*
 * Renders a date picker dialog body in Compose: a header with the selected date, year and month
 * dropdowns, previous and next month arrows, a Sunday-first 6×7 day grid, and cancel and confirm
 * buttons. Two pieces of caller-owned state drive it. currentMonth, a (year, month) pair, decides
 * which month the grid shows. selectedDate is the highlighted day. Arrows change only currentMonth
 * and tapping a day changes only selectedDate, so the chosen date leaves the dialog only through
 * the confirm button, which passes it to onDateSelected and then calls onDismiss.
 */
package com.dorvomex.assets.ld.ui.components

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import kotlinx.datetime.LocalDate

/**
 * Lays out the picker inside the caller's ColumnScope; all state arrives as MutableState, so the
 * caller keeps it across recompositions and can read it afterwards. currentMonth.second must stay
 * within 1..12, because it goes straight into LocalDate(year, month, 1), which rejects other
 * months; the arrow handlers below keep it there. yearsList, monthNames and yearMenuScrollState
 * are only handed on to the dropdown contents.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ColumnScope.DatePickerDialogColumnContent(
    selectedDate: MutableState<LocalDate>,
    yearMenuExpanded: MutableState<Boolean>,
    currentMonth: MutableState<Pair<Int, Int>>,
    yearMenuScrollState: ScrollState,
    yearsList: List<Int>,
    monthMenuExpanded: MutableState<Boolean>,
    monthNames: List<String>,
    onDismiss: () -> Unit,
    onDateSelected: (LocalDate) -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            "选择日期",
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(bottom = 16.dp)
        )

        // 显示当前选中日期
        val selectedYear = selectedDate.value.year
        val selectedMonth = selectedDate.value.monthNumber
        val selectedDay = selectedDate.value.dayOfMonth
        // The header reads selectedDate, not currentMonth, so it keeps showing the chosen day
        // while the user browses other months.
        Text(
            "${selectedYear}年${selectedMonth}月${selectedDay}日",
            style = MaterialTheme.typography.bodyLarge,
            modifier = Modifier.padding(bottom = 12.dp),
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.Medium
        )

        // 年月选择器
        Row(
            modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Each dropdown's expanded flag is written back from onExpandedChange, so opening and
            // closing are held in the shared MutableState passed in by the caller.
            ExposedDropdownMenuBox(
                expanded = yearMenuExpanded.value,
                onExpandedChange = { yearMenuExpanded.value = it },
                modifier = Modifier.weight(1f)
            ) {
                YearMenuItems(currentMonth, yearMenuExpanded, yearMenuScrollState, yearsList)
            }
            ExposedDropdownMenuBox(
                expanded = monthMenuExpanded.value,
                onExpandedChange = { monthMenuExpanded.value = it },
                modifier = Modifier.weight(1f)
            ) {
                MonthMenuItems(monthNames, currentMonth, monthMenuExpanded)
            }
        }

        // 月份切换按钮
        Row(
            modifier = Modifier.fillMaxWidth().padding(bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // Steps back one month, wrapping January to December of the previous year; for
            // example, (2024, 1) becomes (2023, 12) and (2024, 5) becomes (2024, 4).
            IconButton(onClick = {
                val y = currentMonth.value.first
                val m = currentMonth.value.second
                val prevM = if (m == 1) 12 else m - 1
                val prevY = if (m == 1) y - 1 else y
                currentMonth.value = Pair(prevY, prevM)
            }) { PreviousMonthIcon() }

            // Shows the browsed month from currentMonth, which can differ from the selected date
            // in the header.
            Text("${currentMonth.value.first}年${currentMonth.value.second}月", style = MaterialTheme.typography.titleSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)

            // Steps forward, wrapping December into January of the next year; for example, (2024,
            // 12) becomes (2025, 1).
            IconButton(onClick = {
                val y = currentMonth.value.first
                val m = currentMonth.value.second
                val nextM = if (m == 12) 1 else m + 1
                val nextY = if (m == 12) y + 1 else y
                currentMonth.value = Pair(nextY, nextM)
            }) { NextMonthIcon() }
        }

        // 日期选择网格
        val weekDays = listOf("日", "一", "二", "三", "四", "五", "六")

        // 星期标题
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            // The seven equal-weight labels line up with the seven weight(1f) cells of each grid
            // row, Sunday first to match the column index computed for the grid.
            weekDays.forEach { day ->
                Text(day, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f), textAlign = TextAlign.Center, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        }
        Spacer(Modifier.height(8.dp))

        val (year, month) = currentMonth.value
        val firstDayOfMonth = LocalDate(year, month, 1)
        val daysInMonthVal = daysInMonth(firstDayOfMonth)
        // DayOfWeek.ordinal: MONDAY=0, TUESDAY=1, ..., SUNDAY=6
        // 需要: SUNDAY=0, MONDAY=1, ..., SATURDAY=6
        val kotlinDow = firstDayOfMonth.dayOfWeek.ordinal  // MONDAY=0, ..., SUNDAY=6
        // For example, a month starting on Sunday has ordinal 6, giving (6 + 1) % 7 = 0, the first
        // column, while Monday's ordinal 0 becomes column 1.
        val firstDowSunStart = (kotlinDow + 1) % 7  // SUNDAY=0, MONDAY=1, ..., SATURDAY=6

        // Builds a flat list of 42 cells, null for blanks, rebuilt only when one of the keys
        // changes. Six rows are needed because a 31-day month starting on Saturday
        // (firstDowSunStart 6) puts day 31 in row (6 + 30) / 7 = 5, the sixth row.
        val grid = remember(year, month, firstDowSunStart, daysInMonthVal) {
            val rows = 6
            val cols = 7
            val list = ArrayList<Int?>(rows * cols)
            repeat(rows * cols) { list.add(null) }

            for (day in 1..daysInMonthVal) {
                val date = LocalDate(year, month, day)
                val kotlinDay = date.dayOfWeek.ordinal
                val dowSunStart = (kotlinDay + 1) % 7
                // The row counts whole weeks from the first cell. The column is the day's own
                // Sunday-based weekday, which always equals (firstDowSunStart + day - 1) % 7, so
                // each day lands in exactly one cell. For example, with firstDowSunStart 3, day 5
                // is a Sunday: row (3 + 4) / 7 = 1, column 0, index 7.
                val row = (firstDowSunStart + (day - 1)) / 7
                list[row * cols + dowSunStart] = day
            }
            list
        }

        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // All six rows are drawn even when the last ones are blank, so the dialog's height
            // stays the same from month to month.
            repeat(6) { rowIdx ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    repeat(7) { colIdx ->
                        val day = grid[rowIdx * 7 + colIdx]
                        val actualDate = if (day != null) LocalDate(year, month, day) else null
                        // The highlight needs the browsed year and month to match selectedDate, so
                        // it disappears while other months are shown and returns on coming back.
                        val isSelected = day != null &&
                            selectedDate.value.year == year &&
                            selectedDate.value.monthNumber == month &&
                            selectedDate.value.dayOfMonth == day
                        // weight(1f) plus aspectRatio(1f) makes each cell an equal-width square.
                        // Blank cells get no clip, background or click handler and only hold their
                        // place. Tapping a day only replaces selectedDate, and nothing reaches
                        // onDateSelected until confirm is pressed.
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .aspectRatio(1f)
                                .then(
                                    if (day != null) Modifier
                                        .clip(CircleShape)
                                        .background(if (isSelected) MaterialTheme.colorScheme.primary else Color.Transparent)
                                        .clickable { actualDate?.let { selectedDate.value = it } }
                                    else Modifier
                                ),
                            contentAlignment = Alignment.Center
                        ) {
                            if (day != null) {
                                Text(
                                    day.toString(),
                                    style = MaterialTheme.typography.bodyMedium,
                                    color = if (isSelected) MaterialTheme.colorScheme.onPrimary
                                    else if (day != null) MaterialTheme.colorScheme.onSurface
                                    else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f),
                                    fontWeight = if (isSelected) FontWeight.Bold else FontWeight.Normal,
                                    textAlign = TextAlign.Center
                                )
                            }
                        }
                    }
                }
            }
        }

        // 按钮
        Spacer(Modifier.height(20.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top
        ) {
            // Cancel only calls onDismiss, and any day tapped earlier stays in selectedDate
            // because that state belongs to the caller.
            TextButton(
                onClick = onDismiss,
                content = { TextButtonContent() }
            )
            Spacer(Modifier.width(12.dp))
            // Reports selectedDate.value first and closes afterwards, so onDateSelected receives
            // the date before onDismiss runs.
            Button(
                onClick = { onDateSelected(selectedDate.value); onDismiss() },
                content = { ButtonContent() },
                shape = RoundedCornerShape(12.dp)
            )
        }
    }
}

@Composable
internal fun PreviousMonthIcon() {
    // The auto-mirrored arrow flips in right-to-left layouts, so it keeps pointing toward the
    // previous month.
    Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = "上个月")
}

@Composable
internal fun NextMonthIcon() {
    Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = "下个月")
}

/**
 * Declared on RowScope so it can be passed directly as a button's content lambda, which runs in
 * RowScope; ButtonContent below follows the same pattern.
 */
@Composable
internal fun RowScope.TextButtonContent() {
    Text("取消")
}

@Composable
internal fun RowScope.ButtonContent() {
    Text("确定")
}
