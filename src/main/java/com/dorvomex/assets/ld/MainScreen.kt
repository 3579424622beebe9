/*
 * Wraps the whole app in MaterialTheme and hands one remembered NavController to AppNavigation for
 * all screen routing.
 */
package com.dorvomex.assets.ld

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.navigation.compose.rememberNavController
import com.dorvomex.assets.ld.navigation.AppNavigation

/**
 * 应用主界面：主题与导航的入口
 */
@Composable
fun MainScreen() {
    val navController = rememberNavController()
    MaterialTheme {
        AppNavigation(navController)
    }
}
