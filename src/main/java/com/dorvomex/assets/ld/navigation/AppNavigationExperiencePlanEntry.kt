/*
 * Supplies a navigation destination's content that shows the experience-plan screen and pops one
 * back-stack entry when back is pressed.
 */
package com.dorvomex.assets.ld.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.dorvomex.assets.ld.ui.screens.ExperiencePlanScreen

class AppNavigationExperiencePlanEntry(
    private val navController: NavHostController
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // The back-stack entry is not consulted, so no route arguments reach this screen.
        ExperiencePlanScreen(onBack = { navController.popBackStack() })
    }
}
