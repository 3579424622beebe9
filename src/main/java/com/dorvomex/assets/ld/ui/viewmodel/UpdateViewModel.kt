/*
 * Checks for a newer app version through the repository and exposes the check as four state flows:
 * a busy flag, the newer version's info, an up-to-date flag and an error message. checkForUpdate
 * resets all of these before the call and then sets one outcome: info for a newer version, the
 * up-to-date flag when the repository succeeds with null, or a message on failure.
 */
package com.dorvomex.assets.ld.ui.viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dorvomex.assets.ld.data.api.model.AppVersionInfo
import com.dorvomex.assets.ld.data.repository.UpdateRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 版本更新 ViewModel
 */
class UpdateViewModel(application: Application) : AndroidViewModel(application) {
    
    private val repository = UpdateRepository(application)
    
    private val _isChecking = MutableStateFlow(false)
    val isChecking: StateFlow<Boolean> = _isChecking.asStateFlow()
    
    private val _updateInfo = MutableStateFlow<AppVersionInfo?>(null)
    val updateInfo: StateFlow<AppVersionInfo?> = _updateInfo.asStateFlow()
    
    private val _isLatestVersion = MutableStateFlow(false)
    val isLatestVersion: StateFlow<Boolean> = _isLatestVersion.asStateFlow()
    
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()
    
    /**
     * 检查更新
     */
    fun checkForUpdate() {
        viewModelScope.launch {
            _isChecking.value = true
            _error.value = null
            _isLatestVersion.value = false
            _updateInfo.value = null
            
            val result = repository.checkForUpdate()
            result.onSuccess { versionInfo ->
                if (versionInfo != null) {
                    // 有新版本
                    _updateInfo.value = versionInfo
                    _isLatestVersion.value = false
                } else {
                    // 已是最新版本
                    _isLatestVersion.value = true
                    _updateInfo.value = null
                }
            }.onFailure { e ->
                _error.value = e.message ?: "检查更新失败"
                _isLatestVersion.value = false
            }
            
            // Runs after either branch inside the coroutine, so the busy flag drops only once the
            // suspending check has finished, whatever its outcome.
            _isChecking.value = false
        }
    }
    
    /**
     * 获取下载链接
     */
    fun getDownloadUrl(relativePath: String): String {
        // Returns whatever the repository builds from the given path and reads or changes no state
        // flow.
        return repository.getDownloadUrl(relativePath)
    }
    
    /**
     * 清除更新信息
     */
    fun clearUpdateInfo() {
        // Resets the same three flows a check resets but leaves isChecking alone, so calling it
        // does not stop a running check.
        _updateInfo.value = null
        _error.value = null
        _isLatestVersion.value = false
    }
}
