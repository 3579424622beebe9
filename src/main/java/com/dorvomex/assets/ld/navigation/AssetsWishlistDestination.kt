/*
 * Renders the asset wishlist screen and routes its two requests, adding a wishlist or opening one,
 * to navigation on the held controller.
 */
package com.dorvomex.assets.ld.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dorvomex.assets.ld.ui.screens.AssetsWishlistScreen

/**
 * 资产心愿单页面
 */
class AssetsWishlistDestination(private val navController: NavHostController) {

    @Composable
    operator fun invoke(animatedScope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The detail route comes from createRoute with the id the screen reports, while the add
        // route is fixed.
        AssetsWishlistScreen(
            onNavigateToAddWishlist = {
                navController.navigate(NavRoutes.AddWishlist.route)
            },
            onNavigateToWishlistDetail = { wishlistId ->
                navController.navigate(NavRoutes.WishlistDetail.createRoute(wishlistId))
            }
        )
    }
}
