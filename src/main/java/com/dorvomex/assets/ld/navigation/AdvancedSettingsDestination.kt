/*
 * Binds the advanced settings screen to navigation: invoke renders it and maps its back and custom
 * settings actions to operations on the controller passed at construction.
 */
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
     * The custom settings row opens the CustomSettings route; back pops to here.
     */
    @Composable
    operator fun invoke(animatedScope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Both lambdas run only when the screen fires them, not during composition.
        AdvancedSettingsScreen(
            onNavigateBack = {
                navController.popBackStack()
            },
            onNavigateToCustomSettings = {
                navController.navigate(NavRoutes.CustomSettings.route)
            }
        )
    }
}
