/*
 * Shows the Compose MainScreen edge to edge and asks the application to sync each time the
 * activity comes to the foreground.
 */
package com.dorvomex.assets.ld

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            MainScreen()
        }
    }

    override fun onResume() {
        // onResume also runs right after onCreate, so the first launch triggers a sync too.
        super.onResume()
        // 在前台时触发同步
        (application as? AssetsApplication)?.triggerSync()
    }
}
