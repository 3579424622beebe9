/*
 * Renders the custom settings screen, whose only navigation is returning by popping the held
 * controller's back stack.
 */
package com.dorvomex.assets.ld.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dorvomex.assets.ld.ui.screens.CustomSettingsScreen

/**
 * 自定义设置（资产分类管理）页面处理器
 */
class CustomSettingsDestination(private val navController: NavHostController) {

    @Composable
    operator fun invoke(animatedScope: AnimatedContentScope, entry: NavBackStackEntry) {
        // No forward routes are wired, so this destination can only be left through back.
        CustomSettingsScreen(
            onNavigateBack = {
                navController.popBackStack()
            }
        )
    }
}
