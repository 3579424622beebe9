/*
 * Shows the terms and privacy notice as a modal alert with agree and disagree buttons, and passes
 * each tap straight to the caller's callback without doing anything else itself.
 */
package com.dorvomex.assets.ld.ui.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties

/**
 * 用户协议与隐私政策弹窗
 *
 * Back and taps outside do nothing: the dialog leaves only when the caller stops showing it,
 * that is once onAgree has stored the flag.
 *
 * @param onAgree 同意
 * @param onDisagree 不同意
 */
@Composable
fun PrivacyPolicyDialog(
    onAgree: () -> Unit,
    onDisagree: () -> Unit
) {
    // Because this handler is empty, the two buttons are the only way any dismissal reaches the
    // caller.
    AlertDialog(
        onDismissRequest = { },
        properties = DialogProperties(dismissOnBackPress = false, dismissOnClickOutside = false),
        title = {
            Text(text = "用户协议与隐私政策", fontWeight = FontWeight.Bold)
        },
        text = {
            Column(modifier = Modifier.heightIn(max = 320.dp).verticalScroll(rememberScrollState())) {
                // The column around this text caps the body at 320dp and scrolls, so the whole
                // text stays reachable on small screens and the buttons stay visible.
                Text(
                    text = "欢迎使用！在使用前，请您仔细阅读并充分理解《用户协议》和《隐私政策》。\n\n" +
                        "我们会收集您的账号信息（邮箱、昵称、手机号）以及您录入的资产、分类和心愿单数据，" +
                        "用于登录和在服务器上保存、同步您的数据。使用微信登录时，我们仅获取微信授权码用于登录。\n\n" +
                        "点击“同意”即表示您已阅读并同意上述协议；如不同意，将无法使用本应用。",
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        },
        confirmButton = {
            Button(onClick = onAgree) {
                Text("同意")
            }
        },
        dismissButton = {
            TextButton(onClick = onDisagree) {
                // Disagree only calls onDisagree; the dialog stays up unless the caller stops
                // showing it.
                Text("不同意")
            }
        }
    )
}
