/*
 * Validates and submits a profile edit. It clears the error and requires a six-character code only
 * when the email changed. Blank fields become null, and onSuccess runs only if updateUserInfo
 * returns true.
 */
package com.dorvomex.assets.ld.ui.screens

import com.dorvomex.assets.ld.ui.viewmodel.AuthViewModel

/**
 * 保存用户信息
 */
suspend fun saveUserInfo(
    isEmailChanged: Boolean,
    authViewModel: AuthViewModel,
    onSuccess: () -> Unit,
    setLocalError: (String?) -> Unit,
    emailCode: String,
    nickname: String,
    email: String
) {
    // 清除本地错误
    setLocalError(null)
    
    // 验证验证码（如果邮箱变化了）
    if (isEmailChanged && emailCode.length != 6) {
        setLocalError("请输入6位验证码")
        return
    }
    
    // 执行更新
    val nicknameValue = nickname.takeIf { it.isNotBlank() }
    val emailValue = email.takeIf { it.isNotBlank() }
    // A code is sent only with an email change; for example, an unchanged email with code "123456"
    // still sends null.
    val codeValue = if (isEmailChanged && emailCode.isNotBlank()) emailCode else null
    
    val success = authViewModel.updateUserInfo(
        nickname = nicknameValue,
        email = emailValue,
        emailCode = codeValue
    )
    
    // 处理成功
    if (success) {
        onSuccess()
    }
}
