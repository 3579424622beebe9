/*
 * Shows the account-info screen for a navigation destination. Back pops one entry. Logout runs in
 * the injected coroutine scope, first calling the auth view model's logout and then sending the
 * user to login.
 */
package com.dorvomex.assets.ld.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.dorvomex.assets.ld.ui.screens.AccountInfoScreen
import com.dorvomex.assets.ld.ui.viewmodel.AuthViewModel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class AppNavigationAccountInfoEntry(
    private val navController: NavHostController,
    private val scope: CoroutineScope,
    private val authViewModel: AuthViewModel
) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        AccountInfoScreen(
            onBack = { navController.popBackStack() },
            onLogout = {
                scope.launch {
                    // This call comes before navigate in the same coroutine, so navigation happens
                    // only after it returns.
                    authViewModel.logout()
                    navController.navigate(NavRoutes.Login.route) {
                        // popUpTo(0) with inclusive clears the entire back stack, so back from
                        // login cannot reach account screens.
                        popUpTo(0) { inclusive = true }
                    }
                }
            }
        )
    }
}
