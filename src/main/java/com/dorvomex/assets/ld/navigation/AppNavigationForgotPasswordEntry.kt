/*
 * Supplies a navigation destination's content that shows the forgot-password screen, with both
 * exits returning to the previous entry.
 */
package com.dorvomex.assets.ld.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.dorvomex.assets.ld.ui.screens.ForgotPasswordScreen

class AppNavigationForgotPasswordEntry(
    private val navController: NavHostController
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // Both callbacks pop once, so back and back-to-login land on the same destination, the one
        // below on the stack.
        ForgotPasswordScreen(onBack = { navController.popBackStack() }, onBackToLogin = { navController.popBackStack() })
    }
}
