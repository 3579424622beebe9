/*
 * Opens the wishlist form for an existing entry, taking its id from the back stack entry and
 * popping back when the form finishes.
 */
package com.dorvomex.assets.ld.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dorvomex.assets.ld.ui.screens.AddWishlistScreen

@Composable
internal fun AnimatedContentScope.EditWishlistRoute(
    navController: NavHostController,
    backStackEntry: NavBackStackEntry,
) {
    // A missing arguments bundle or id falls back to an empty string instead of null.
    val wishlistId = backStackEntry.arguments?.getString("wishlistId") ?: ""
    AddWishlistScreen(
        onBack = remember(navController) { { navController.popBackStack() } },
        wishlistId = wishlistId,
    )
}
