/*
 * Draws a Material 3 top bar with the given title and a back arrow that calls onBack; AutoMirrored
 * flips the arrow in right-to-left layouts.
 */
package com.dorvomex.assets.ld.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable

/**
 * 带返回按钮的标题栏（设置、账号等二级页面共用）
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun BackTopAppBar(title: String, onBack: () -> Unit) {
    TopAppBar(
        title = { Text(title) },
        navigationIcon = {
            IconButton(onClick = onBack) {
                // The description gives screen readers a label for the icon-only button.
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "返回")
            }
        }
    )
}
