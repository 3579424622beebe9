/*
 * Shows a dismissable alert for a newer version with its name and release notes. The download
 * button asks the view model for the full URL, passing an empty string when downloadUrl is null,
 * opens that URL with a view intent from the current context, and then calls onDismiss.
 */
package com.dorvomex.assets.ld.ui.components

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dorvomex.assets.ld.data.api.model.AppVersionInfo
import com.dorvomex.assets.ld.ui.viewmodel.UpdateViewModel

/**
 * 版本更新弹窗
 *
 * Download opens the full download URL in a browser (ACTION_VIEW) and closes the dialog; a
 * relative downloadUrl is completed by the view model.
 */
@Composable
fun UpdateDialog(
    versionInfo: AppVersionInfo,
    viewModel: UpdateViewModel,
    onDismiss: () -> Unit
) {
    val context = LocalContext.current
    // onDismiss is the only way out, used by back, outside taps and the later button; the dialog
    // does not hide itself, so the caller must stop showing it.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(text = "发现新版本 ${versionInfo.versionName}", fontWeight = FontWeight.Bold)
        },
        text = {
            Column {
                Text(text = "更新内容：", style = MaterialTheme.typography.titleSmall)
                Spacer(modifier = Modifier.height(8.dp))
                // Null release notes fall back to a fixed generic message.
                Text(
                    text = versionInfo.releaseNotes ?: "修复已知问题，提升使用体验",
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        },
        confirmButton = {
            Button(onClick = {
                val url = viewModel.getDownloadUrl(versionInfo.downloadUrl ?: "")
                context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                onDismiss()
            }) {
                Text("立即下载")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("稍后再说")
            }
        }
    )
}
