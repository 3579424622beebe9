/*
 * Shows the Save button's content as a white 24 dp spinner while the loading flag is true, and
 * otherwise as a bold white "保存" label in the theme's titleMedium style.
 */
package com.dorvomex.assets.ld.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun RowScope.SaveButtonContent(isLoading: State<Boolean>) {
    // Reading isLoading.value during composition subscribes this composable to the State, so the
    // content swaps whenever the flag changes.
    if (isLoading.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(24.dp),
            color = Color.White
        )
    } else {
        Text(
            text = "保存",
            color = Color.White,
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold
        )
    }
}
