package com.dorvomex.assets.ld.navigation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.PieChart
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController

/**
 * Four fixed tabs. A tab is highlighted only when currentRoute exactly equals its route, so a
 * route carrying arguments leaves every tab unselected.
 */
@Composable
internal fun RowScope.AppNavigationBar(
    currentRoute: String,
    navController: NavHostController,
) {
    // Each onClick is remembered per navController, so the same lambda instance is reused across
    // recompositions and is rebuilt only if the controller changes. Every tap goes through openTab.
    NavigationBarItem(
        selected = currentRoute == NavRoutes.Home.route,
        onClick = remember(navController) { { navController.openTab(NavRoutes.Home.route) } },
        icon = { Icon(Icons.Filled.Home, contentDescription = "Home") },
        label = { Text("Home") },
    )
    NavigationBarItem(
        selected = currentRoute == NavRoutes.Statistics.route,
        onClick = remember(navController) { { navController.openTab(NavRoutes.Statistics.route) } },
        icon = { Icon(Icons.Filled.PieChart, contentDescription = "Insights") },
        label = { Text("Insights") },
    )
    NavigationBarItem(
        selected = currentRoute == NavRoutes.Wishlist.route,
        onClick = remember(navController) { { navController.openTab(NavRoutes.Wishlist.route) } },
        icon = { Icon(Icons.Filled.ShoppingCart, contentDescription = "Wishlist") },
        label = { Text("Wishlist") },
    )
    NavigationBarItem(
        selected = currentRoute == NavRoutes.Profile.route,
        onClick = remember(navController) { { navController.openTab(NavRoutes.Profile.route) } },
        icon = { Icon(Icons.Filled.Settings, contentDescription = "Settings") },
        label = { Text("Settings") },
    )
}

/** Pops back to Home and opens the tab once, so repeated taps don't stack copies of the tabs. */
private fun NavHostController.openTab(route: String) =
    navigate(route) { popUpTo(NavRoutes.Home.route); launchSingleTop = true }
