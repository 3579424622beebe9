/*
 * Holds an app-wide coroutine scope and a sync repository reference that stays null until
 * initApplication sets it. Until then triggerSync does nothing, and afterwards each call launches
 * one background sync on that scope.
 */
package com.dorvomex.assets.ld

import android.app.Application
import com.dorvomex.assets.ld.data.AppDatabaseModule
import com.dorvomex.assets.ld.data.repository.SyncRepository
import com.dorvomex.assets.ld.navigation.syncOnStart
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * 应用程序类
 * 
 * 用于触发应用生命周期事件，如自动同步
 */
class AssetsApplication : Application() {
    
    // 应用级别的协程作用域
    private val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    override fun onCreate() {
        super.onCreate()
    }

    /**
     * 同意隐私协议后初始化（供AppNavigation调用）：接上同步仓库，然后执行启动同步
     */
    suspend fun initApplication() {
        // This must run before triggerSync can do anything. It stores the same singleton that
        // AppDatabaseModule hands out elsewhere.
        syncRepository = AppDatabaseModule.getSyncRepositoryPublic(this)
        syncOnStart(this)
    }

    /**
     * 触发同步（供MainActivity调用）
     */
    fun triggerSync() {
        // The field is read into a local once, so the null check and the launched coroutine use
        // the same reference.
        val syncRepo = syncRepository
        if (syncRepo != null) {
            // The SupervisorJob keeps one failed sync from cancelling the scope for later
            // triggers, and the call returns without waiting.
            applicationScope.launch {
                try {
                    syncRepo.sync()
                } catch (e: Exception) {
                    // Failures are only logged, so callers of triggerSync never learn the outcome.
                    android.util.Log.e("AssetsApplication", "触发同步失败", e)
                }
            }
        }
    }
    
    // 同步仓库引用
    private var syncRepository: SyncRepository? = null
}
