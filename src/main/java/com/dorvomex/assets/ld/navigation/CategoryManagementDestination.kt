/*
 * Shows the category management screen as a navigation destination. Its only callback is back,
 * which pops this entry.
 */
package com.dorvomex.assets.ld.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dorvomex.assets.ld.ui.screens.CategoryManagementScreen

internal class CategoryManagementDestination(
    private val navController: NavHostController
) {
    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // No arguments are read from the entry, so this route takes no parameters.
        CategoryManagementScreen(onBack = { navController.popBackStack() })
    }
}
