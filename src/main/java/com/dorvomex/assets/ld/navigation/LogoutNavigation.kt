/*
 * Ends the session, then resets navigation to login.
 */
package com.dorvomex.assets.ld.navigation

import androidx.navigation.NavHostController
import com.dorvomex.assets.ld.ui.viewmodel.AuthViewModel

/**
 * 退出登录处理器
 */
class LogoutNavigation(
    private val authViewModel: AuthViewModel,
    private val navController: NavHostController
) {

    suspend fun logoutAndNavigate() {
        authViewModel.logout()
        navController.navigate(NavRoutes.Login.route) {
            // Inclusive pop up to 0 clears earlier entries, so Back can't reopen signed-in
            // screens.
            popUpTo(0) { inclusive = true }
        }
    }
}
