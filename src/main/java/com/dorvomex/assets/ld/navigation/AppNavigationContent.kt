/*
 * Builds the app's navigation graph and lays two dialogs over it, all inside one scaffold body.
 * The class receives its controller, view models, state holders and scope when constructed, and
 * the caller then invokes it as a composable with the scaffold's padding. NavHost maps each route
 * to a screen. Most screens are destination objects created during composition and called with the
 * composable scope and the back stack entry. After the graph, an update dialog and a privacy
 * dialog are shown or hidden by reading State values, so they appear or vanish whenever those
 * values change.
 */
package com.dorvomex.assets.ld.navigation

import android.app.Activity
import android.content.Context
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import com.dorvomex.assets.ld.data.PrivacyManager
import com.dorvomex.assets.ld.data.api.model.AppVersionInfo
import com.dorvomex.assets.ld.ui.components.PrivacyPolicyDialog
import com.dorvomex.assets.ld.ui.components.UpdateDialog
import com.dorvomex.assets.ld.ui.screens.AddWishlistScreen
import com.dorvomex.assets.ld.ui.viewmodel.AuthViewModel
import com.dorvomex.assets.ld.ui.viewmodel.UpdateViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * 应用导航脚手架内容：导航图、自动更新弹窗与隐私协议弹窗。
 */
class AppNavigationContent(
    private val navController: NavHostController,
    private val startDestination: String,
    private val modifier: Modifier,
    private val scope: CoroutineScope,
    private val authViewModel: AuthViewModel,
    private val isLoggedIn: State<Boolean?>,
    private val privacyManager: PrivacyManager,
    private val context: Context,
    private val updateInfo: State<AppVersionInfo?>,
    private val updateViewModel: UpdateViewModel,
    private val isPrivacyAgreed: State<Boolean>
) {
    @Composable
    operator fun invoke(paddingValues: PaddingValues) {
        NavHost(
            navController = navController,
            startDestination = startDestination,
            modifier = modifier.padding(paddingValues)
        ) {
            // Home and the two wishlist routes further down call plain composable functions with
            // the back stack entry, rather than building a destination object.
            composable(NavRoutes.Home.route) {
                AssetsHomeRoute(navController, it)
            }

            composable(NavRoutes.Statistics.route) {
                AssetsStatisticsDestination(navController)(this, it)
            }

            composable(NavRoutes.Wishlist.route) {
                AssetsWishlistDestination(navController)(this, it)
            }

            composable(NavRoutes.Profile.route) {
                AssetsProfileDestination(navController, scope, authViewModel)(this, it)
            }

            composable(NavRoutes.AddAsset.route) {
                AddAssetDestination(navController)(this, it)
            }

            composable(NavRoutes.AssetDetail.route) {
                AssetDetailDestination(navController)(this, it)
            }

            composable(NavRoutes.EditAsset.route) {
                EditAssetDestination(navController)(this, it)
            }

            composable(NavRoutes.CategoryManagement.route) {
                CategoryManagementDestination(navController)(this, it)
            }

            composable(NavRoutes.AddWishlist.route) {
                // This screen gets no controller; its only way out is popping the back stack.
                AddWishlistScreen(onBack = {
                    navController.popBackStack()
                })
            }

            composable(NavRoutes.EditWishlist.route) {
                EditWishlistRoute(navController, it)
            }

            composable(NavRoutes.WishlistDetail.route) {
                WishlistDetailRoute(navController, it)
            }

            composable(NavRoutes.Login.route) {
                // Inside with, invoke(it) resolves to the entry object's invoke, called with the
                // back stack entry. Only the login entry also receives isLoggedIn.
                with(AppNavigationLoginEntry(isLoggedIn, navController)) { invoke(it) }
            }

            composable(NavRoutes.ForgotPassword.route) {
                with(AppNavigationForgotPasswordEntry(navController)) { invoke(it) }
            }

            composable(NavRoutes.MembershipPayment.route) {
                with(AppNavigationMembershipPaymentEntry(navController)) { invoke(it) }
            }

            composable(NavRoutes.AboutUs.route) {
                with(AppNavigationAboutUsEntry(navController)) { invoke(it) }
            }

            composable(NavRoutes.ExperiencePlan.route) {
                with(AppNavigationExperiencePlanEntry(navController)) { invoke(it) }
            }

            composable(NavRoutes.AccountInfo.route) {
                with(AppNavigationAccountInfoEntry(navController, scope, authViewModel)) { invoke(it) }
            }

            composable(NavRoutes.Search.route) {
                SearchDestination(navController)(this, it)
            }

            composable(NavRoutes.AdvancedSettings.route) {
                AdvancedSettingsDestination(navController)(this, it)
            }

            composable(NavRoutes.CustomSettings.route) {
                CustomSettingsDestination(navController)(this, it)
            }
        }

        // 自动更新弹窗
        val info = updateInfo.value
        // A null value means no update is offered. On dismissal, clearUpdateInfo is called, and
        // the dialog stays up until updateInfo reads null again.
        if (info != null) {
            UpdateDialog(
                versionInfo = info,
                viewModel = updateViewModel,
                onDismiss = { updateViewModel.clearUpdateInfo() }
            )
        }

        // 用户隐私协议弹窗
        if (!isPrivacyAgreed.value) {
            // Agreement is written in a coroutine on the shared scope, so the dialog closes only
            // after isPrivacyAgreed changes. On refusal, the safe cast finishes the hosting
            // activity. If context is not an Activity, nothing happens and the dialog stays.
            PrivacyPolicyDialog(
                onAgree = { scope.launch { privacyManager.setPrivacyAgreed(true) } },
                onDisagree = { (context as? Activity)?.finish() }
            )
        }
    }
}
