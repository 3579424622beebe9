/*
 * Shows a dialog for picking a date, keeping the visible year and month, the selected date and the
 * open state of the year and month menus as Compose state. That state is passed as MutableState
 * holders to DatePickerDialogColumnContent, which draws the dialog body and calls onDateSelected
 * or onDismiss. An effect scrolls the year menu to the shown year once the menu opens and has been
 * measured. daysInMonth gives the length of a month using the Gregorian leap-year rule.
 */
package com.dorvomex.assets.ld.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import kotlinx.coroutines.delay
import kotlinx.datetime.Clock
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.todayIn

/**
 * 日期选择对话框，年份与月份通过下拉菜单选择。
 */
@Composable
fun DatePickerDialog(
    initialDate: LocalDate,
    onDateSelected: (LocalDate) -> Unit,
    onDismiss: () -> Unit
) {
    // Both holders are keyed on initialDate, so a new initialDate resets the shown (year,
    // monthNumber) pair and the selection, while recompositions keep them.
    val currentMonth = remember(initialDate) {
        mutableStateOf(initialDate.year to initialDate.monthNumber)
    }
    val selectedDate = remember(initialDate) {
        mutableStateOf(initialDate)
    }
    // Read once and kept for as long as the dialog stays composed, so the year range does not move
    // while it is open.
    val today = remember {
        Clock.System.todayIn(TimeZone.currentSystemDefault())
    }
    // For example, a current year of 2025 gives the range 1905..2055, and the result always stays
    // within 1900..2100.
    val calMinYear = remember(today.year) { (today.year - 120).coerceAtLeast(1900) }
    val calMaxYear = remember(today.year) { (today.year + 30).coerceAtMost(2100) }
    val yearsList = remember(calMinYear, calMaxYear) { (calMinYear..calMaxYear).toList() }
    // Entry 0 is January, so a month number m maps to index m - 1.
    val monthNames = remember { (1..12).map { "${it}月" } }
    val expandedYear = remember { mutableStateOf(false) }
    val expandedMonth = remember { mutableStateOf(false) }
    val yearMenuScrollState = rememberScrollState()
    val density = LocalDensity.current

    // 打开年份下拉时，直接滚动到当前年份所在区域。
    LaunchedEffect(expandedYear.value, currentMonth.value.first) {
        if (!expandedYear.value) return@LaunchedEffect
        val selectedYear = currentMonth.value.first
        // A year outside the list falls back to index 0, the top of the menu.
        val yearIndex = yearsList.indexOf(selectedYear).coerceAtLeast(0)
        // Every year row is taken to be about 48dp, so the year 1950 with a first year of 1905
        // sits at index 45, which is 45 × 48dp in pixels.
        val estimatedItemHeightPx = with(density) { 48.dp.roundToPx() }
        val approximateTargetScroll = yearIndex * estimatedItemHeightPx
        // 菜单刚打开时可能尚未完成测量，最多等待 12 帧，直到 maxValue 可用。
        var attempts = 0
        // This polls at most 12 times at 16ms each, about 192ms in all. If maxValue is still 0
        // after that, the clamp below scrolls to 0.
        while (attempts < 12) {
            delay(16)
            if (yearMenuScrollState.maxValue > 0) {
                break
            }
            attempts += 1
        }
        yearMenuScrollState.scrollTo(
            approximateTargetScroll.coerceIn(0, yearMenuScrollState.maxValue.coerceAtLeast(0))
        )
    }

    Dialog(onDismissRequest = onDismiss) {
        Card(
            modifier = Modifier
                .fillMaxWidth()
                .wrapContentHeight()
                .shadow(
                    elevation = 24.dp,
                    shape = RoundedCornerShape(24.dp)
                ),
            shape = RoundedCornerShape(24.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
        ) {
            // Passing the MutableState holders rather than their values lets the content read and
            // write the same state that the scroll effect watches.
            DatePickerDialogColumnContent(
                selectedDate = selectedDate,
                yearMenuExpanded = expandedYear,
                currentMonth = currentMonth,
                yearMenuScrollState = yearMenuScrollState,
                yearsList = yearsList,
                monthMenuExpanded = expandedMonth,
                monthNames = monthNames,
                onDismiss = onDismiss,
                onDateSelected = onDateSelected
            )
        }
    }
}

/** 返回指定 LocalDate 所在月的天数 */
internal fun daysInMonth(date: LocalDate): Int {
    val m = date.monthNumber
    val year = date.year
    // For example, 1900 is divisible by 100 but not by 400, so it gets 28 days, while 2000 and
    // 2024 get 29.
    return when (m) {
        4, 6, 9, 11 -> 30
        2 -> if (year % 4 == 0 && (year % 100 != 0 || year % 400 == 0)) 29 else 28
        else -> 31
    }
}
