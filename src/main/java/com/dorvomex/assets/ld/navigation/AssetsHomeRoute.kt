/*
 * Connects the asset home screen to navigation by turning each of its three actions into a
 * navigate call to the asset detail, add-asset or search destination.
 */
package com.dorvomex.assets.ld.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dorvomex.assets.ld.ui.screens.AssetsHomeScreen

@Composable
internal fun AnimatedContentScope.AssetsHomeRoute(
    navController: NavHostController,
    backStackEntry: NavBackStackEntry,
) {
    // The detail route is built from the tapped asset's id; each lambda is remembered per
    // navController so recompositions reuse it.
    val onAssetClick = remember(navController) {
        { assetId: String ->
            navController.navigate(NavRoutes.AssetDetail.createRoute(assetId))
        }
    }
    val onAddAsset = remember(navController) {
        { navController.navigate(NavRoutes.AddAsset.route) }
    }
    val onSearch = remember(navController) {
        { navController.navigate(NavRoutes.Search.route) }
    }
    AssetsHomeScreen(
        onAssetClick = onAssetClick,
        onAddAsset = onAddAsset,
        onSearch = onSearch,
    )
}
