/*
 * Shows the asset statistics screen and turns its category management request into a push of that
 * route on the held controller.
 */
package com.dorvomex.assets.ld.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dorvomex.assets.ld.ui.screens.AssetsStatisticsScreen

/**
 * 资产统计页面
 */
class AssetsStatisticsDestination(private val navController: NavHostController) {

    @Composable
    operator fun invoke(animatedScope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Only the category management callback is supplied.
        AssetsStatisticsScreen(onNavigateToCategoryManagement = {
            navController.navigate(NavRoutes.CategoryManagement.route)
        })
    }
}
