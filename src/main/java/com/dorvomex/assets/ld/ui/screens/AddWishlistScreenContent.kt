/*
 * Renders the time-settings section of a form for adding a wishlist entry. It has an added-date
 * row, an achieved switch and, only while the switch is on, an achieved-date row. The caller owns
 * every piece of state through MutableState holders. This composable reads them and writes to them
 * only from tap and switch callbacks, so the date pickers are driven by whoever watches the two
 * show flags.
 */
package com.dorvomex.assets.ld.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Divider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.datetime.LocalDate

/**
 * Every holder is read during composition, so a write from any callback below recomposes this
 * section with the new values.
 */
@Composable
internal fun AddWishlistScreenContent(
    showAddedDatePicker: MutableState<Boolean>,
    addedDate: MutableState<LocalDate>,
    isAchieved: MutableState<Boolean>,
    achievedDate: MutableState<LocalDate?>,
    showAchievedDatePicker: MutableState<Boolean>
) {
    // 时间设置区域
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Text(
            text = "时间设置",
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold
        )
        
        // 添加时间
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clickable { showAddedDatePicker.value = true },
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "添加时间",
                style = MaterialTheme.typography.bodyLarge
            )
            // Tapping anywhere on the row sets showAddedDatePicker to true. Nothing here sets it
            // back to false, so closing the picker is left to the code that reads the flag.
            Text(
                text = formatDate(addedDate.value),
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.primary
            )
        }
        
        Divider()
        
        // 是否已实现
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "已实现",
                style = MaterialTheme.typography.bodyLarge
            )
            Switch(
                checked = isAchieved.value,
                onCheckedChange = { 
                    isAchieved.value = it
                    // 如果设置为已实现且没有设置实现时间，则设置为当前日期
                    if (it && achievedDate.value == null) {
                        // Switching on with no date fills it from getToday(). Switching on when a
                        // date is already present keeps that date.
                        achievedDate.value = getToday()
                    } else if (!it) {
                        // Turning the switch off clears the date, so switching it on again starts
                        // from getToday() rather than the earlier date.
                        achievedDate.value = null
                    }
                }
            )
        }
        
        // 如果已实现，显示实现时间选择器
        if (isAchieved.value) {
            // This row is composed only while isAchieved is true. It raises its picker flag the
            // same way the added-date row does.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { showAchievedDatePicker.value = true },
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "已实现时间",
                    style = MaterialTheme.typography.bodyLarge
                )
                // The fallback covers isAchieved being true while achievedDate is null, for
                // example when the caller starts in that state. The fallback date is only shown
                // and is never written back to achievedDate.
                Text(
                    text = formatDate(achievedDate.value ?: getToday()),
                    style = MaterialTheme.typography.bodyLarge,
                    color = MaterialTheme.colorScheme.primary
                )
            }
        }
    }
}
