/*
 * Renders a text button that only sets the caller-owned warranty-picker flag to true; the caller
 * shows the picker and clears the flag.
 */
package com.dorvomex.assets.ld.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun AddAssetScreenWarrantyDatePickerButton(showWarrantyDatePickerState: MutableState<Boolean>) {
    TextButton(onClick = { showWarrantyDatePickerState.value = true }) { Text("选择保修日期") }
}
