/*
 * Connects each profile screen callback to a navigation action. Most options push a fixed route
 * onto the back stack. Login instead clears the whole stack before opening its route. Logout runs
 * in the supplied coroutine scope through LogoutNavigation, which uses the auth view model. The
 * scope and view model are used only on that path.
 */
package com.dorvomex.assets.ld.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dorvomex.assets.ld.ui.screens.AssetsProfileScreen
import com.dorvomex.assets.ld.ui.viewmodel.AuthViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The coroutine scope is used only by the logout callback, so the suspending logout work runs
 * outside the click handler.
 */
internal class AssetsProfileDestination(
    private val navController: NavHostController,
    private val scope: CoroutineScope,
    private val authViewModel: AuthViewModel
) {
    @Composable
    operator fun invoke(@Suppress("UNUSED_PARAMETER") contentScope: AnimatedContentScope, entry: NavBackStackEntry) {
        AssetsProfileScreen(
            onCategoryManagement = { navController.navigate(NavRoutes.CategoryManagement.route) },
            onLogin = { 
                navController.navigate(NavRoutes.Login.route) {
                    // Popping up to graph id 0, inclusive, removes every entry, so pressing back
                    // on the login screen cannot return to the profile or anything beneath it.
                    popUpTo(0) { inclusive = true }
                }
            },
            onMembershipPayment = { navController.navigate(NavRoutes.MembershipPayment.route) },
            onAboutUs = { navController.navigate(NavRoutes.AboutUs.route) },
            onExperiencePlan = { navController.navigate(NavRoutes.ExperiencePlan.route) },
            onAccountInfo = { navController.navigate(NavRoutes.AccountInfo.route) },
            onAdvancedSettings = { navController.navigate(NavRoutes.AdvancedSettings.route) },
            onLogout = {
                scope.launch {
                    // LogoutNavigation opens the login screen only after logout has finished, with
                    // the same full back-stack clear.
                    LogoutNavigation(authViewModel, navController).logoutAndNavigate()
                }
            }
        )
    }
}
