/*
 * Runs a single sync one second after being called, logging any Exception instead of passing it to
 * the caller.
 */
package com.dorvomex.assets.ld.navigation

import android.util.Log
import com.dorvomex.assets.ld.AssetsApplication
import com.dorvomex.assets.ld.data.AppDatabaseModule
import kotlinx.coroutines.delay

/**
 * 启动时执行同步，失败只记录日志
 */
internal suspend fun syncOnStart(application: AssetsApplication) {
    try {
        // The repository is fetched before the delay, so a failure here skips the wait.
        val syncRepo = AppDatabaseModule.getSyncRepositoryPublic(application)
        // 延迟 1 秒后再同步
        delay(1000)
        syncRepo.sync()
    } catch (e: Exception) {
        Log.e("AppNavigation", "同步失败", e)
    }
}
