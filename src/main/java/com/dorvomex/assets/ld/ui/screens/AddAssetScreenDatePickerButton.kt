/*
 * Renders a text button that only sets the caller-owned picker flag to true; the caller must show
 * its picker and reset the flag.
 */
package com.dorvomex.assets.ld.ui.screens

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun AddAssetScreenDatePickerButton(showDatePickerState: MutableState<Boolean>) {
    TextButton(onClick = { showDatePickerState.value = true }) { Text("选择日期") }
}
