/*
 * Draws a read-only month field and its dropdown inside an exposed dropdown box, both working on a
 * shared (year, month) pair whose month counts from 1.
 */
package com.dorvomex.assets.ld.ui.components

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
 * 月份下拉：monthNames 的第 i 项对应第 i + 1 月，选择后切换到当前年份的该月并收起菜单。
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ExposedDropdownMenuBoxScope.MonthMenuItems(
    monthNames: List<String>,
    currentMonth: MutableState<Pair<Int, Int>>,
    expanded: MutableState<Boolean>
) {
    // The field shows monthNames[month - 1]: month 3 shows the third name, while month 0 or a
    // month past the end of the list throws.
    OutlinedTextField(
        value = monthNames[currentMonth.value.second - 1],
        onValueChange = {},
        readOnly = true,
        singleLine = true,
        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded.value) },
        modifier = Modifier.menuAnchor(MenuAnchorType.PrimaryNotEditable).fillMaxWidth()
    )
    ExposedDropdownMenu(
        expanded = expanded.value,
        onDismissRequest = { expanded.value = false }
    ) {
        // Tapping the fifth name (index 4) stores month 5 and keeps the year; expanded is shared
        // with the caller's box, so setting it to false closes the menu.
        monthNames.forEachIndexed { index, name ->
            DropdownMenuItem(
                text = { Text(name) },
                onClick = {
                    currentMonth.value = currentMonth.value.first to index + 1
                    expanded.value = false
                }
            )
        }
    }
}
