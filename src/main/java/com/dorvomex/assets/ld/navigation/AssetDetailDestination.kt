/*
 * Shows the asset detail screen for the asset id in the current route. Back pops this entry, and
 * edit opens the edit route for the chosen id.
 */
package com.dorvomex.assets.ld.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dorvomex.assets.ld.ui.screens.AssetDetailScreen

internal class AssetDetailDestination(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") scope: AnimatedContentScope, 
        backStackEntry: NavBackStackEntry
    ) {
        // If the arguments bundle or the "assetId" key is missing, this gives an empty string
        // instead of null, so the screen never gets a null id.
        val assetId = backStackEntry.arguments?.getString("assetId") ?: ""
        AssetDetailScreen(
            assetId = assetId,
            onBack = { navController.popBackStack() },
            onEditAsset = { id ->
                navController.navigate(NavRoutes.EditAsset.createRoute(id))
            }
        )
    }
}
