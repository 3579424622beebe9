/*
 * Lets a signed-in user edit nickname and email and sign out. The fields are local state seeded
 * from the view model's current user, and saving hands trimmed values to saveUserInfo, which
 * reports back through success and error callbacks. When the trimmed email differs from the stored
 * one, a code row appears, and its send button asks the view model to send a code to the typed
 * address. The local error is shown if set, otherwise the view model's error.
 */
package com.dorvomex.assets.ld.ui.screens

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dorvomex.assets.ld.ui.components.BackTopAppBar
import com.dorvomex.assets.ld.ui.viewmodel.AuthViewModel
import kotlinx.coroutines.launch

/**
 * 账号信息页面：查看与修改昵称、邮箱，退出登录
 *
 * Uses the activity's AuthViewModel, so a saved nickname shows at once wherever the current user
 * is read. Changing the email needs a code sent to the new address.
 */
@Composable
fun AccountInfoScreen(
    onBack: () -> Unit,
    onLogout: () -> Unit
) {
    // Throws unless the context is a ComponentActivity; the cast is what ties this screen to the
    // activity-wide view model.
    val authViewModel: AuthViewModel = viewModel(viewModelStoreOwner = LocalContext.current as ComponentActivity)
    val scope = rememberCoroutineScope()
    val currentUser by authViewModel.currentUser.collectAsState()
    // Kept as a State rather than read with by, so SaveButtonContent can read it itself.
    val isLoadingState = authViewModel.isLoading.collectAsState()
    val error by authViewModel.error.collectAsState()
    val sendCodeSuccess by authViewModel.sendCodeSuccess.collectAsState()
    val sendCodeError by authViewModel.sendCodeError.collectAsState()

    // Keyed by user id, so the fields reset when another user or no user is loaded but keep the
    // typed text when the same user's data changes.
    var nickname by remember(currentUser?.id) { mutableStateOf(currentUser?.nickname ?: "") }
    var email by remember(currentUser?.id) { mutableStateOf(currentUser?.email ?: "") }
    // These three are not keyed, so the code and both messages survive a change of user.
    var emailCode by remember { mutableStateOf("") }
    var localError by remember { mutableStateOf<String?>(null) }
    var saved by remember { mutableStateOf(false) }
    val isEmailChanged = email.trim() != (currentUser?.email ?: "")

    Scaffold(
        topBar = {
            BackTopAppBar("账号信息", onBack)
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .verticalScroll(rememberScrollState())
                .padding(24.dp)
        ) {
            // Shows "-" when no user is loaded.
            Text(
                text = "用户ID：${currentUser?.id ?: "-"}",
                style = MaterialTheme.typography.bodyMedium
            )
            // The phone line is left out when the phone is null or blank.
            currentUser?.phone?.takeIf { it.isNotBlank() }?.let {
                Text(text = "手机号：$it", style = MaterialTheme.typography.bodyMedium)
            }
            Spacer(modifier = Modifier.height(16.dp))
            // Each edit clears saved, so the success message never refers to text typed after the
            // save.
            OutlinedTextField(
                value = nickname,
                onValueChange = { nickname = it; saved = false },
                label = { Text("昵称") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(modifier = Modifier.height(8.dp))
            OutlinedTextField(
                value = email,
                onValueChange = { email = it; saved = false },
                label = { Text("邮箱") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                modifier = Modifier.fillMaxWidth()
            )
            if (isEmailChanged) {
                Spacer(modifier = Modifier.height(8.dp))
                // The code is sent to the trimmed typed address, not to the stored one.
                EmailCodeRow(
                    code = emailCode,
                    onCodeChange = { emailCode = it },
                    label = "新邮箱验证码",
                    sent = sendCodeSuccess,
                    sendError = sendCodeError,
                    onSend = { scope.launch { authViewModel.sendCode(email.trim()) } }
                )
            }
            (localError ?: error)?.let {
                Spacer(modifier = Modifier.height(8.dp))
                Text(text = it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
            }
            // saved turns true only through saveUserInfo's onSuccess, and turns false again on the
            // next edit of either field.
            if (saved) {
                Spacer(modifier = Modifier.height(8.dp))
                Text(text = "保存成功", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.bodyMedium)
            }
            Spacer(modifier = Modifier.height(16.dp))
            // Disabled while the view model is loading, so one save started here cannot overlap
            // another.
            Button(
                onClick = {
                    scope.launch {
                        saveUserInfo(
                            isEmailChanged = isEmailChanged,
                            authViewModel = authViewModel,
                            onSuccess = { saved = true },
                            setLocalError = { localError = it },
                            emailCode = emailCode.trim(),
                            nickname = nickname.trim(),
                            email = email.trim()
                        )
                    }
                },
                enabled = !isLoadingState.value,
                modifier = Modifier.fillMaxWidth()
            ) {
                SaveButtonContent(isLoadingState)
            }
            Spacer(modifier = Modifier.height(32.dp))
            // Only calls onLogout; clearing the session is left to the caller.
            OutlinedButton(onClick = onLogout, modifier = Modifier.fillMaxWidth()) {
                Text("退出登录", color = MaterialTheme.colorScheme.error)
            }
        }
    }
}
