/*
 * Reuses the add-asset screen for editing. It passes the asset id from the route, and back pops
 * this entry.
 */
package com.dorvomex.assets.ld.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dorvomex.assets.ld.ui.screens.AddAssetScreen

internal class EditAssetDestination(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(
        @Suppress("UNUSED_PARAMETER") scope: AnimatedContentScope, 
        backStackEntry: NavBackStackEntry
    ) {
        // If the argument is missing, the id is an empty string, not null, and it still goes to
        // the screen that the add destination calls without an id.
        val assetId = backStackEntry.arguments?.getString("assetId") ?: ""
        AddAssetScreen(
            onBack = { navController.popBackStack() },
            assetId = assetId
        )
    }
}
