/*
 * Renders the search screen, popping the held controller on back and opening an asset's detail
 * route when a result is clicked.
 */
package com.dorvomex.assets.ld.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dorvomex.assets.ld.ui.screens.SearchScreen

/**
 * 搜索页面目的地处理器
 */
class SearchDestination(private val navController: NavHostController) {

    @Composable
    operator fun invoke(animatedScope: AnimatedContentScope, entry: NavBackStackEntry) {
        // AssetDetail.createRoute builds the target from the clicked asset id; each click pushes
        // another detail entry.
        SearchScreen(
            onNavigateBack = {
                navController.popBackStack()
            },
            onAssetClick = { assetId ->
                navController.navigate(NavRoutes.AssetDetail.createRoute(assetId))
            }
        )
    }
}
