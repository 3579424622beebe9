/*
 * Runs a repository sync in the view model's coroutine scope and exposes its progress and outcome
 * to the UI as two read-only state flows. sync raises the busy flag and drops the previous result
 * before the suspending call, then publishes the new result and lowers the flag, while
 * clearSyncResult lets the UI dismiss a result it has shown.
 */
package com.dorvomex.assets.ld.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dorvomex.assets.ld.data.AppDatabaseModule
import com.dorvomex.assets.ld.data.repository.SyncRepository
import com.dorvomex.assets.ld.data.repository.SyncResult
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 同步 ViewModel
 */
class SyncViewModel(application: Application) : AndroidViewModel(application) {
    
    private val syncRepository: SyncRepository = AppDatabaseModule.getSyncRepositoryPublic(application)
    
    private val _isSyncing = MutableStateFlow(false)
    val isSyncing: StateFlow<Boolean> = _isSyncing.asStateFlow()
    
    private val _syncResult = MutableStateFlow<SyncResult?>(null)
    val syncResult: StateFlow<SyncResult?> = _syncResult.asStateFlow()
    
    /**
     * 开始同步
     */
    fun sync(forceFullSync: Boolean = false) {
        viewModelScope.launch {
            _isSyncing.value = true
            // Clearing here keeps a result from an earlier run from being shown while a new sync
            // is in progress.
            _syncResult.value = null
            
            val result = syncRepository.sync(forceFullSync)
            _syncResult.value = result
            _isSyncing.value = false
        }
    }
    
    /**
     * 清除同步结果
     */
    fun clearSyncResult() {
        _syncResult.value = null
    }
}
