/*
 * Shows one wishlist entry, whose id comes from the back stack entry, and routes its back action
 * to popping the stack and its edit action to the edit destination.
 */
package com.dorvomex.assets.ld.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dorvomex.assets.ld.ui.screens.WishlistDetailScreen

@Composable
internal fun AnimatedContentScope.WishlistDetailRoute(
    navController: NavHostController,
    backStackEntry: NavBackStackEntry,
) {
    val wishlistId = backStackEntry.arguments?.getString("wishlistId") ?: ""
    // onEdit navigates with the id the screen hands it, not the id read above.
    WishlistDetailScreen(
        wishlistId = wishlistId,
        onBack = remember(navController) { { navController.popBackStack() } },
        onEdit = remember(navController) {
            { editId: String ->
                navController.navigate(NavRoutes.EditWishlist.createRoute(editId))
            }
        },
    )
}
