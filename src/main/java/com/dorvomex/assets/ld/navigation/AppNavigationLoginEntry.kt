/*
 * Shows the login screen and maps its outcomes to navigation. Success pops back when logged in,
 * home replaces the whole stack, and forgot-password pushes its own screen.
 */
package com.dorvomex.assets.ld.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.dorvomex.assets.ld.ui.screens.LoginScreen

class AppNavigationLoginEntry(
    private val isLoggedIn: State<Boolean?>,
    private val navController: NavHostController
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // onSuccess pops only when the shared login state is exactly true; false or a null value
        // leaves the stack unchanged.
        LoginScreen(
            onSuccess = {
                if (isLoggedIn.value == true) navController.popBackStack()
            },
            onNavigateToHome = {
                navController.navigate(NavRoutes.Home.route) {
                    // Clearing every entry keeps back from home from returning to login.
                    popUpTo(0) { inclusive = true }
                }
            },
            onForgotPassword = { navController.navigate(NavRoutes.ForgotPassword.route) },
        )
    }
}
