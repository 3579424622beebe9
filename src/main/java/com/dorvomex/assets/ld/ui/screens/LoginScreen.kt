/*
 * Handles sign-in three ways: identifier and password, registration with an emailed code, and
 * WeChat. A tab index switches the form between the login fields and the register fields, all kept
 * in local remembered state. AuthViewModel holds the loading, error and code-sending state shared
 * by both tabs. Login, register and WeChat each navigate home only when the view model call
 * returns true. WeChat results arrive asynchronously through WeChatLoginManager and are collected
 * here. EmailCodeRow is the shared code input, also used by ForgotPasswordScreen.
 */
package com.dorvomex.assets.ld.ui.screens

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dorvomex.assets.ld.WeChatLoginManager
import com.dorvomex.assets.ld.ui.viewmodel.AuthViewModel
import kotlinx.coroutines.launch

/**
 * 登录页面：账号密码登录、邮箱验证码注册、微信登录
 *
 * The AuthViewModel is the activity's, the one AppNavigation watches for its login redirect.
 * Sign-in calls run in that view model's scope, so the redirect leaving this screen does not
 * cancel the user refresh that follows a login.
 *
 * onSuccess pops the back stack, and Login always sits alone on it (every way here clears the
 * stack), so a successful sign-in goes home through onNavigateToHome instead.
 */
@Composable
fun LoginScreen(
    @Suppress("UNUSED_PARAMETER") onSuccess: () -> Unit,
    onNavigateToHome: () -> Unit,
    onForgotPassword: () -> Unit
) {
    val context = LocalContext.current
    // The cast requires the composition's context to be a ComponentActivity; any other context
    // throws ClassCastException here.
    val authViewModel: AuthViewModel = viewModel(viewModelStoreOwner = context as ComponentActivity)
    val isLoading by authViewModel.isLoading.collectAsState()
    val error by authViewModel.error.collectAsState()
    val sendCodeSuccess by authViewModel.sendCodeSuccess.collectAsState()
    val sendCodeError by authViewModel.sendCodeError.collectAsState()

    // 0 = 登录, 1 = 注册
    var selectedTab by remember { mutableStateOf(0) }
    var identifier by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var emailCode by remember { mutableStateOf("") }
    var registerPassword by remember { mutableStateOf("") }
    // This is kept locally because WeChat failures come from WeChatLoginManager, not from the view
    // model's error flow.
    var wechatError by remember { mutableStateOf<String?>(null) }

    // 微信登录结果：WXEntryActivity 回调后由 WeChatLoginManager 发布
    LaunchedEffect(Unit) {
        // Collection lasts as long as LoginScreen stays in composition. A null result is skipped,
        // and every other result is cleared through clearLoginResult once it is handled.
        WeChatLoginManager.loginResult.collect { result ->
            if (result == null) return@collect
            val code = result.code
            // A code means the WeChat side succeeded, and it is exchanged through wechatLogin in
            // the view model's scope; onNavigateToHome runs only when that call returns true.
            // Without a code, result.error becomes the message shown below the form.
            if (code != null) {
                wechatError = null
                authViewModel.viewModelScope.launch {
                    if (authViewModel.wechatLogin(code)) onNavigateToHome()
                }
            } else {
                wechatError = result.error
            }
            // Clearing runs right after the exchange is launched, without waiting for wechatLogin
            // to finish.
            WeChatLoginManager.clearLoginResult()
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Spacer(modifier = Modifier.height(32.dp))
        Text(
            text = "欢迎使用",
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold
        )
        Spacer(modifier = Modifier.height(24.dp))

        // Switching tabs keeps what was typed in both forms, since each tab has its own fields.
        TabRow(selectedTabIndex = selectedTab) {
            Tab(selected = selectedTab == 0, onClick = { selectedTab = 0 }, text = { Text("登录") })
            Tab(selected = selectedTab == 1, onClick = { selectedTab = 1 }, text = { Text("注册") })
        }
        Spacer(modifier = Modifier.height(16.dp))

        if (selectedTab == 0) {
            OutlinedTextField(
                value = identifier,
                onValueChange = { identifier = it },
                label = { Text("邮箱/手机号") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(modifier = Modifier.height(8.dp))
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                label = { Text("密码") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(modifier = Modifier.height(16.dp))
            // The buttons on both tabs are disabled by the same isLoading flag.
            Button(
                onClick = {
                    authViewModel.viewModelScope.launch {
                        // The identifier is trimmed, but the password is sent exactly as typed,
                        // spaces included.
                        if (authViewModel.login(identifier.trim(), password)) onNavigateToHome()
                    }
                },
                enabled = !isLoading,
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(if (isLoading) "登录中..." else "登录")
            }
            TextButton(onClick = onForgotPassword) {
                Text("忘记密码？")
            }
        } else {
            OutlinedTextField(
                value = email,
                onValueChange = { email = it },
                label = { Text("邮箱") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(modifier = Modifier.height(8.dp))
            // Here sent and sendError come from the view model. ForgotPasswordScreen instead
            // tracks its own flag and passes no error.
            EmailCodeRow(
                code = emailCode,
                onCodeChange = { emailCode = it },
                label = "验证码",
                sent = sendCodeSuccess,
                sendError = sendCodeError,
                onSend = { authViewModel.viewModelScope.launch { authViewModel.sendCode(email.trim()) } }
            )
            Spacer(modifier = Modifier.height(8.dp))
            OutlinedTextField(
                value = registerPassword,
                onValueChange = { registerPassword = it },
                label = { Text("设置密码（至少6位）") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(modifier = Modifier.height(16.dp))
            Button(
                onClick = {
                    authViewModel.viewModelScope.launch {
                        // Email and code are trimmed, and registerPassword is passed untouched;
                        // the screen does not check its length itself.
                        if (authViewModel.register(email.trim(), emailCode.trim(), registerPassword)) onNavigateToHome()
                    }
                },
                enabled = !isLoading,
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(if (isLoading) "注册中..." else "注册")
            }
        }

        // 视图模型与微信返回的错误
        (error ?: wechatError)?.let {
            // The view model's error takes precedence. When both are set only error shows, and
            // wechatError appears only while error is null.
            Spacer(modifier = Modifier.height(8.dp))
            Text(text = it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
        }

        Spacer(modifier = Modifier.height(32.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Center
        ) {
            // wechatError is cleared before WeChatLoginManager.login starts a new attempt, so an
            // old failure is not shown beside the new one.
            OutlinedButton(onClick = {
                wechatError = null
                WeChatLoginManager.login(context)
            }) {
                Text("微信登录")
            }
        }
    }
}

/**
 * 验证码输入框和“发送验证码”按钮，下面是发送结果（注册、找回密码和修改邮箱共用）
 */
@Composable
internal fun EmailCodeRow(
    code: String,
    onCodeChange: (String) -> Unit,
    label: String,
    sent: Boolean,
    sendError: String?,
    onSend: () -> Unit
) {
    // The code field takes the remaining width and opens a number keyboard. The send button is
    // always enabled, so repeat sends depend only on what the caller's onSend does.
    Row(verticalAlignment = Alignment.CenterVertically) {
        OutlinedTextField(
            value = code,
            onValueChange = onCodeChange,
            label = { Text(label) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            modifier = Modifier.weight(1f)
        )
        Spacer(modifier = Modifier.width(8.dp))
        OutlinedButton(onClick = onSend) {
            Text("发送验证码")
        }
    }
    // The sent note and the error are independent, so both appear when sent is true and sendError
    // is non-null.
    if (sent) {
        Text(
            text = "验证码已发送，请查收邮件",
            color = MaterialTheme.colorScheme.primary,
            style = MaterialTheme.typography.bodySmall
        )
    }
    sendError?.let {
        Text(text = it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
    }
}
