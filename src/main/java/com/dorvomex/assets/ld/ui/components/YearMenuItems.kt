/*
 * Draws a read-only year field and its dropdown inside an exposed dropdown box, changing only the
 * year of the shared (year, month) pair.
 */
package com.dorvomex.assets.ld.ui.components

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

/**
 * 年份下拉：显示当前年份，选择后切换到该年的同一月份并收起菜单。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ExposedDropdownMenuBoxScope.YearMenuItems(
    currentMonth: MutableState<Pair<Int, Int>>,
    expanded: MutableState<Boolean>,
    scrollState: ScrollState,
    years: List<Int>
) {
    // Shows the stored year even when that year is not in years.
    OutlinedTextField(
        value = "${currentMonth.value.first}年",
        onValueChange = {},
        readOnly = true,
        singleLine = true,
        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded.value) },
        modifier = Modifier.menuAnchor(MenuAnchorType.PrimaryNotEditable).fillMaxWidth()
    )
    // The menu scrolls with the caller's ScrollState, so the caller can read or set where the year
    // list is scrolled.
    ExposedDropdownMenu(
        expanded = expanded.value,
        onDismissRequest = { expanded.value = false },
        scrollState = scrollState
    ) {
        // Items follow the order of years; picking 2023 while the month is 5 stores (2023, 5), and
        // the month needs no check because months do not depend on the year.
        years.forEach { year ->
            DropdownMenuItem(
                text = { Text("${year}年") },
                onClick = {
                    currentMonth.value = year to currentMonth.value.second
                    expanded.value = false
                }
            )
        }
    }
}
