/*
 * Shows the add-asset screen as a navigation destination and wires its back action to pop this
 * entry.
 */
package com.dorvomex.assets.ld.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dorvomex.assets.ld.ui.screens.AddAssetScreen

internal class AddAssetDestination(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The screen is called here without an asset id, while the edit destination reuses it with
        // one.
        AddAssetScreen(onBack = { navController.popBackStack() })
    }
}
