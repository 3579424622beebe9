/*
 * After an update check ends without update info, shows a snackbar: either the already-latest
 * message or the error text. It then asks the view model to clear its update state. The effect
 * restarts whenever any of its four inputs changes, which cancels a snackbar still being shown.
 */
package com.dorvomex.assets.ld.ui.screens

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.dorvomex.assets.ld.data.api.model.AppVersionInfo
import com.dorvomex.assets.ld.ui.viewmodel.UpdateViewModel
import kotlinx.coroutines.delay

/**
 * 处理更新检查结果提示的效果
 */
@Composable
internal fun UpdateCheckEffect(
    snackbarHostState: SnackbarHostState,
    updateViewModel: UpdateViewModel,
    isChecking: Boolean,
    updateInfo: AppVersionInfo?,
    isLatestVersion: Boolean,
    error: String?
) {
    LaunchedEffect(isChecking, updateInfo, isLatestVersion, error) {
        // Nothing is shown while checking or when update info exists; if isLatestVersion and error
        // are both set, only the latest-version message appears.
        if (!isChecking && updateInfo == null) {
            when {
                isLatestVersion -> {
                    snackbarHostState.showSnackbar("已是最新版本")
                    // showSnackbar suspends until the snackbar is dismissed, so clearing runs only
                    // after it has gone plus 100 ms. It is skipped if a key change cancels the
                    // effect first.
                    delay(100)
                    updateViewModel.clearUpdateInfo()
                }
                error != null -> {
                    snackbarHostState.showSnackbar("检查更新失败：$error")
                    delay(100)
                    updateViewModel.clearUpdateInfo()
                }
            }
        }
    }
}
