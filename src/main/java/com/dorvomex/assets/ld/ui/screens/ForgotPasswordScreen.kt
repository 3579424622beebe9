/*
 * Runs the password reset in two user steps: request an email code, then submit that code with a
 * new password typed twice. The form fields live in local remembered state. AuthViewModel does the
 * work and exposes loading, error and success flags that the screen collects. Sending only sets
 * codeSent from the view model's result, and submitting calls resetPassword. Leaving the screen is
 * driven by resetPasswordSuccess, not by the button's callback.
 */
package com.dorvomex.assets.ld.ui.screens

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
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dorvomex.assets.ld.ui.components.BackTopAppBar
import com.dorvomex.assets.ld.ui.viewmodel.AuthViewModel
import kotlinx.coroutines.launch

/**
 * 忘记密码页面：发送验证码，设置新密码
 *
 * A successful reset (resetPasswordSuccess) returns to the login screen, where the new password is used.
 */
@Composable
fun ForgotPasswordScreen(
    onBack: () -> Unit,
    onBackToLogin: () -> Unit,
    authViewModel: AuthViewModel = viewModel()
) {
    val scope = rememberCoroutineScope()
    val isLoading by authViewModel.isLoading.collectAsState()
    val resetPasswordError by authViewModel.resetPasswordError.collectAsState()
    val resetPasswordSuccess by authViewModel.resetPasswordSuccess.collectAsState()

    var email by remember { mutableStateOf("") }
    var emailCode by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    var confirmPassword by remember { mutableStateOf("") }
    // This is set only from sendForgotPasswordCode's result, so a failed send sets it to false and
    // hides the sent note.
    var codeSent by remember { mutableStateOf(false) }

    // Keyed on the success flag, the effect runs on entry and again on each change. It navigates
    // whenever the flag is true, including when the flag is already true as the screen opens.
    LaunchedEffect(resetPasswordSuccess) {
        if (resetPasswordSuccess) onBackToLogin()
    }

    Scaffold(
        topBar = {
            BackTopAppBar("找回密码", onBack)
        }
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .verticalScroll(rememberScrollState())
                .padding(24.dp)
        ) {
            OutlinedTextField(
                value = email,
                onValueChange = { email = it },
                label = { Text("注册邮箱") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(modifier = Modifier.height(8.dp))
            // sendError is fixed at null here, so this row never shows a send error; the only
            // error text on the screen is resetPasswordError.
            EmailCodeRow(
                code = emailCode,
                onCodeChange = { emailCode = it },
                label = "验证码",
                sent = codeSent,
                sendError = null,
                onSend = { scope.launch { codeSent = authViewModel.sendForgotPasswordCode(email.trim()) } }
            )
            Spacer(modifier = Modifier.height(8.dp))
            OutlinedTextField(
                value = newPassword,
                onValueChange = { newPassword = it },
                label = { Text("新密码（至少6位）") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(modifier = Modifier.height(8.dp))
            OutlinedTextField(
                value = confirmPassword,
                onValueChange = { confirmPassword = it },
                label = { Text("确认新密码") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                modifier = Modifier.fillMaxWidth()
            )
            // The spacer sits inside let, so no gap is added when there is no error.
            resetPasswordError?.let {
                Spacer(modifier = Modifier.height(8.dp))
                Text(text = it, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
            }
            Spacer(modifier = Modifier.height(16.dp))
            // The button is disabled while isLoading is true, which keeps a second tap from
            // starting another reset during the first.
            Button(
                onClick = {
                    scope.launch {
                        // Email and code are trimmed, but both password fields are passed as
                        // typed. The screen itself checks neither the length nor whether the two
                        // passwords match.
                        authViewModel.resetPassword(email.trim(), emailCode.trim(), newPassword, confirmPassword)
                    }
                },
                enabled = !isLoading,
                modifier = Modifier.fillMaxWidth()
            ) {
                Text("重置密码")
            }
        }
    }
}
