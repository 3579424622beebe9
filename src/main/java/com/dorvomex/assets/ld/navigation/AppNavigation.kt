/*
 * Builds the app's root screen: it gathers privacy consent, login state and update info, runs
 * one-time startup work after consent, and keeps navigation in line with login state. Consent
 * gates everything: startup and login redirects run only after it is true. The first known login
 * result decides whether the user lands on Login, and later changes move between the login screens
 * and Home with the back stack cleared. The bottom bar appears only on the four main tabs.
 */
package com.dorvomex.assets.ld.navigation

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.NavHostController
import androidx.navigation.compose.currentBackStackEntryAsState
import com.dorvomex.assets.ld.AssetsApplication
import com.dorvomex.assets.ld.WeChatLoginManager
import com.dorvomex.assets.ld.data.PrivacyManager
import com.dorvomex.assets.ld.ui.viewmodel.AuthViewModel
import com.dorvomex.assets.ld.ui.viewmodel.UpdateViewModel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun AppNavigation(
    navController: NavHostController,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current
    val privacyManager = remember { PrivacyManager.getInstance(context) }
    // Starts as false until the flow emits, so startup and redirects wait for a real consent
    // value.
    val isPrivacyAgreed by privacyManager.isPrivacyAgreed.collectAsState(initial = false)
    
    val authViewModel: AuthViewModel = viewModel()
    val updateViewModel: UpdateViewModel = viewModel()
    // Null means login state is not yet known; the redirect effect waits for true or false.
    val isLoggedIn by authViewModel.isLoggedIn.collectAsState()
    val updateInfo by updateViewModel.updateInfo.collectAsState()
    
    val navBackStackEntry by navController.currentBackStackEntryAsState()
    val currentRoute = navBackStackEntry?.destination?.route
    val scope = rememberCoroutineScope()
    
    // Home is always the start destination; logged-out users are sent to Login afterwards by the
    // redirect effect.
    val startDestination = NavRoutes.Home.route

    // These flags are remembered, so they survive recomposition and keep one-time work from
    // repeating while this composable stays composed.
    var hasCheckedAuth by remember { mutableStateOf(false) }
    var hasCheckedUpdate by remember { mutableStateOf(false) }
    var hasInitialized by remember { mutableStateOf(false) }
    
    LaunchedEffect(Unit) {
        val agreed = privacyManager.isPrivacyAgreedSync()
        if (!agreed) {
            // 不在这里直接设置状态，让 PrivacyDialog 组件自己管理
            return@LaunchedEffect
        }
    }
    
    // 隐私协议同意后才初始化
    LaunchedEffect(isPrivacyAgreed) {
        // hasInitialized stops a second run if consent flips off and on again.
        if (isPrivacyAgreed && !hasInitialized) {
            hasInitialized = true
            
            // 初始化微信登录管理器
            WeChatLoginManager.init(context)
            
            // 初始化认证状态
            authViewModel.initializeAuthState()
            
            // 初始化应用
            (context.applicationContext as? AssetsApplication)?.let { app ->
                scope.launch {
                    // Launched in the composable's scope so app setup does not hold up the delayed
                    // update check below.
                    app.initApplication()
                }
            }
            
            // 延迟检查更新
            delay(2000)
            if (!hasCheckedUpdate) {
                hasCheckedUpdate = true
                updateViewModel.checkForUpdate()
            }
        }
    }

    // 处理登录状态变化
    LaunchedEffect(isLoggedIn, isPrivacyAgreed) {
        if (!isPrivacyAgreed) return@LaunchedEffect
        
        // Handles only the first non-null login value: if it is false, go to Login and pop the
        // whole back stack, so Back cannot return to Home.
        if (isLoggedIn != null && !hasCheckedAuth) {
            hasCheckedAuth = true
            if (isLoggedIn == false) {
                navController.navigate(NavRoutes.Login.route) {
                    popUpTo(0) { inclusive = true }
                }
            }
        }
        
        // Handles later changes, for example signing out on Profile: isLoggedIn becomes false, the
        // route is not Login or ForgotPassword, so Login opens with the stack cleared.
        // currentRoute is not a key, so the value used is the one from the composition that
        // started this run.
        if (hasCheckedAuth) {
            if (isLoggedIn == true) {
                // Both Login and ForgotPassword count as login screens, so a user who logs in from
                // either goes Home.
                if (currentRoute == NavRoutes.Login.route || currentRoute == NavRoutes.ForgotPassword.route) {
                    navController.navigate(NavRoutes.Home.route) {
                        popUpTo(0) { inclusive = true }
                    }
                }
            } else if (isLoggedIn == false) {
                if (currentRoute != NavRoutes.Login.route && currentRoute != NavRoutes.ForgotPassword.route) {
                    navController.navigate(NavRoutes.Login.route) {
                        popUpTo(0) { inclusive = true }
                    }
                }
            }
        }
    }

    // Only these routes show the bottom bar; Login and other screens have none.
    val mainRoutes = listOf(
        NavRoutes.Home.route,
        NavRoutes.Statistics.route,
        NavRoutes.Wishlist.route,
        NavRoutes.Profile.route
    )

    Scaffold(
        bottomBar = {
            if (currentRoute in mainRoutes) {
                NavigationBar {
                    // orEmpty only changes the nullable type; the route is already one of the main
                    // routes here.
                    AppNavigationBar(currentRoute.orEmpty(), navController)
                }
            }
        }
    ) { innerPadding ->
        Box(modifier = Modifier.fillMaxSize()) {
            // AppNavigationContent pads the host by innerPadding once, through invoke.
            AppNavigationContent(
                navController = navController,
                startDestination = startDestination,
                modifier = modifier,
                scope = scope,
                authViewModel = authViewModel,
                isLoggedIn = rememberUpdatedState(isLoggedIn),
                privacyManager = privacyManager,
                context = context,
                updateInfo = rememberUpdatedState(updateInfo),
                updateViewModel = updateViewModel,
                isPrivacyAgreed = rememberUpdatedState(isPrivacyAgreed)
            ).invoke(innerPadding)
        }
    }
}
