/*
 * Shows a placeholder screen with a back-button top bar and a single notice that the experience
 * plan is not yet open.
 */
package com.dorvomex.assets.ld.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dorvomex.assets.ld.ui.components.BackTopAppBar

/**
 * 体验计划屏幕
 */
@Composable
fun ExperiencePlanScreen(onBack: () -> Unit) {
    Scaffold(
        topBar = {
            BackTopAppBar("体验计划", onBack)
        }
    ) { paddingValues ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .padding(32.dp),
            contentAlignment = Alignment.TopCenter
        ) {
            // The text is fixed; the screen reads no state, and its only action is onBack.
            Text(text = "体验计划暂未开放，敬请期待", style = MaterialTheme.typography.bodyLarge)
        }
    }
}
