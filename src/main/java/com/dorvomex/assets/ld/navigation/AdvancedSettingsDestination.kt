package com.dorvomex.assets.ld.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dorvomex.assets.ld.ui.screens.AdvancedSettingsScreen

/**
 * 高级设置页面目的地处理器
 */
class AdvancedSettingsDestination(private val navController: NavHostController) {

    /**
     * Category management here opens the CustomSettings route, which is the asset category
     * management screen; back pops to here.
     */
    @Composable
    operator fun invoke(animatedScope: AnimatedContentScope, entry: NavBackStackEntry) {
        AdvancedSettingsScreen(
            onNavigateBack = {
                navController.popBackStack()
            },
            onNavigateToCategoryManagement = {
                navController.navigate(NavRoutes.CustomSettings.route)
            }
        )
    }
}
