/*
 * Holds the app's authentication state as StateFlows and runs login, registration, WeChat login,
 * profile refresh and update, and password reset against AuthApi. Tokens and the user are
 * persisted through TokenManager. On creation the stored token is read only after PrivacyManager
 * reports agreement, so isLoggedIn stays null until then; initializeAuthState repeats that check
 * on demand. Each network method checks input locally, calls the API, and on success saves the
 * token and user before publishing them; failures become a message on error, sendCodeError or
 * resetPasswordError, depending on the flow. Login and WeChat login chain into refreshUserInfo,
 * whose 401 branch calls logout.
 */
package com.dorvomex.assets.ld.ui.viewmodel

import android.app.Application
import android.util.Log
import android.util.Patterns
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.dorvomex.assets.ld.data.PrivacyManager
import com.dorvomex.assets.ld.data.api.ApiModule
import com.dorvomex.assets.ld.data.api.AuthApi
import com.dorvomex.assets.ld.data.api.TokenManager
import com.dorvomex.assets.ld.data.api.model.LoginRequest
import com.dorvomex.assets.ld.data.api.model.RegisterRequest
import com.dorvomex.assets.ld.data.api.model.ResetPasswordRequest
import com.dorvomex.assets.ld.data.api.model.SendCodeRequest
import com.dorvomex.assets.ld.data.api.model.UpdateUserRequest
import com.dorvomex.assets.ld.data.api.model.User
import com.dorvomex.assets.ld.data.api.model.WeChatLoginRequest
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.SerializationException
import retrofit2.HttpException

/**
 * 认证 ViewModel
 * 管理用户登录、注册等认证相关状态
 */
class AuthViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Both come from ApiModule built with the application context. Every successful auth call
     * writes the token and user through tokenManager, and the startup check reads them back from
     * it.
     */
    private val authApi: AuthApi = ApiModule.createAuthApi(application)
    private val tokenManager: TokenManager = ApiModule.getTokenManager(application)
    /**
     * Only consulted for the privacy-agreement gate in init and initializeAuthState.
     */
    private val privacyManager = PrivacyManager.getInstance(application)
    
    // 登录/注册相关状态
    private val _isLoading = MutableStateFlow(false)
    /**
     * Toggled by login, register, wechatLogin, refreshUserInfo, updateUserInfo and resetPassword,
     * each resetting it in a finally block; sendCode and sendForgotPasswordCode never touch it.
     */
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    
    private val _error = MutableStateFlow<String?>(null)
    /**
     * Cleared at the start of login, register, wechatLogin, refreshUserInfo and updateUserInfo;
     * the code-sending and reset flows report through their own error flows instead.
     */
    val error: StateFlow<String?> = _error.asStateFlow()
    
    // null = 未检查, true = 已登录, false = 未登录
    private val _isLoggedIn = MutableStateFlow<Boolean?>(null)
    /**
     * Three states, so a UI can tell "not yet checked" (null) apart from "checked and logged out"
     * (false).
     */
    val isLoggedIn: StateFlow<Boolean?> = _isLoggedIn.asStateFlow()
    
    private val _currentUser = MutableStateFlow<User?>(null)
    val currentUser: StateFlow<User?> = _currentUser.asStateFlow()
    
    // 发送验证码状态
    private val _sendCodeSuccess = MutableStateFlow(false)
    /**
     * Only sendCode sets this true, and it resets it to false on every call, so observers see a
     * fresh transition per successful send.
     */
    val sendCodeSuccess: StateFlow<Boolean> = _sendCodeSuccess.asStateFlow()
    
    private val _sendCodeError = MutableStateFlow<String?>(null)
    val sendCodeError: StateFlow<String?> = _sendCodeError.asStateFlow()
    
    // 重置密码状态
    private val _resetPasswordSuccess = MutableStateFlow(false)
    /**
     * Only resetPassword ever sets this true; sendForgotPasswordCode resets it to false and
     * reports success only through its return value.
     */
    val resetPasswordSuccess: StateFlow<Boolean> = _resetPasswordSuccess.asStateFlow()
    
    private val _resetPasswordError = MutableStateFlow<String?>(null)
    /**
     * Shared by sendForgotPasswordCode and resetPassword, so a message from sending the code is
     * cleared as soon as the reset itself starts.
     */
    val resetPasswordError: StateFlow<String?> = _resetPasswordError.asStateFlow()
    
    /**
     * Runs the startup auth check asynchronously, so the flows hold their initial values until the
     * coroutine reaches a decision.
     */
    init {
        // ViewModel创建时立即初始化认证状态（在协程中）
        viewModelScope.launch {
            // 首先检查用户是否已同意协议
            val hasAgreedPrivacy = privacyManager.isPrivacyAgreedSync()
            if (!hasAgreedPrivacy) {
                // 用户未同意协议，保持为 null（未检查状态）
                _isLoggedIn.value = null
                _currentUser.value = null
                return@launch
            }
            
            try {
                // Login state rests only on whether a token is stored; the token is not validated
                // with the server here, and the stored user may still be null when a token exists.
                val token = tokenManager.getTokenSync()
                if (token != null) {
                    _isLoggedIn.value = true
                    val user = tokenManager.getUserSync()
                    _currentUser.value = user
                } else {
                    _isLoggedIn.value = false
                    _currentUser.value = null
                }
            } catch (e: Exception) {
                // Any storage failure is treated as logged out rather than leaving the state
                // unchecked.
                e.printStackTrace()
                _isLoggedIn.value = false
                _currentUser.value = null
            }
        }
    }
    
    /**
     * 初始化认证状态
     */
    fun initializeAuthState() {
        // Same check as in init, except that when agreement is missing the current flow values are
        // left as they are instead of being set to null.
        viewModelScope.launch {
            // 首先检查用户是否已同意协议
            val hasAgreedPrivacy = privacyManager.isPrivacyAgreedSync()
            if (!hasAgreedPrivacy) {
                // 用户未同意协议，不重置登录状态
                return@launch
            }
            
            try {
                // 只有在用户已同意协议的情况下，才检查登录状态
                val token = tokenManager.getTokenSync()
                if (token != null) {
                    _isLoggedIn.value = true
                    val user = tokenManager.getUserSync()
                    _currentUser.value = user
                } else {
                    _isLoggedIn.value = false
                    _currentUser.value = null
                }
            } catch (e: Exception) {
                e.printStackTrace()
                _isLoggedIn.value = false
                _currentUser.value = null
            }
        }
    }
    
    /**
     * 用户登录
     */
    suspend fun login(identifier: String, password: String): Boolean {
        // Loading is raised before validation; because the early returns sit inside try, the
        // finally still resets it.
        _isLoading.value = true
        _error.value = null
        return try {
            // 验证输入
            if (identifier.isBlank() || password.isBlank()) {
                _error.value = "账号和密码不能为空"
                return false
            }
            
            val response = authApi.login(LoginRequest(identifier = identifier, password = password))
            // A null or false success flag, or a missing token, counts as failure even when the
            // HTTP call succeeded.
            if (response.success == true && response.token != null) {
                tokenManager.saveToken(response.token)
                // If the response carries no user, currentUser keeps its previous value until
                // refreshUserInfo below fetches one.
                response.user?.let { 
                    tokenManager.saveUser(it)
                    _currentUser.value = it
                }
                _isLoggedIn.value = true
                // 登录成功后刷新用户信息
                refreshUserInfo()
                true
            } else {
                _error.value = response.message ?: "登录失败"
                false
            }
        } catch (e: HttpException) {
            e.printStackTrace()
            // Only 401 and 404 get fixed messages; any other status shows the raw error body text,
            // or "登录失败: HTTP 500" when none can be read.
            val errorMessage = when (e.code()) {
                401 -> "账号或密码输入错误"
                404 -> "账号不存在"
                else -> {
                    val errorBody = try {
                        // Reading the body can throw, and an OkHttp body can be consumed only
                        // once, so failure degrades to null and the status-code fallback.
                        e.response()?.errorBody()?.string()
                    } catch (ex: Exception) {
                        null
                    }
                    errorBody ?: "登录失败: HTTP ${e.code()}"
                }
            }
            _error.value = errorMessage
            false
        } catch (e: Exception) {
            e.printStackTrace()
            // Falls back to the exception's class name when there is no message, e.g. "网络错误:
            // SocketTimeoutException".
            _error.value = e.message ?: "网络错误: ${e.javaClass.simpleName}"
            false
        } finally {
            _isLoading.value = false
        }
    }
    
    /**
     * 发送邮箱验证码
     */
    suspend fun sendCode(email: String): Boolean {
        // No loading flag here; the UI learns progress only from sendCodeSuccess, sendCodeError
        // and the return value.
        return try {
            _sendCodeError.value = null
            _sendCodeSuccess.value = false
            
            // 验证输入
            if (email.isBlank() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                _sendCodeError.value = "请输入有效的邮箱地址"
                return false
            }
            
            val response = authApi.sendCode(SendCodeRequest(email = email))
            if (response.success == true) {
                _sendCodeSuccess.value = true
                _sendCodeError.value = null
                true
            } else {
                _sendCodeError.value = response.message ?: "发送验证码失败"
                false
            }
        } catch (e: HttpException) {
            e.printStackTrace()
            val errorMessage = when (e.code()) {
                // A 409 is mapped to "email already registered", matching the registration use of
                // this code.
                409 -> "该邮箱已被注册"
                else -> {
                    val errorBody = try {
                        e.response()?.errorBody()?.string()
                    } catch (ex: Exception) {
                        null
                    }
                    errorBody ?: "发送验证码失败: HTTP ${e.code()}"
                }
            }
            _sendCodeError.value = errorMessage
            false
        } catch (e: Exception) {
            e.printStackTrace()
            _sendCodeError.value = e.message ?: "网络错误: ${e.javaClass.simpleName}"
            false
        }
    }
    
    /**
     * 用户注册
     */
    suspend fun register(
        email: String, 
        emailCode: String, 
        password: String,
        phone: String? = null
    ): Boolean {
        // Validation runs in order email, code, password, and the first failure sets error and
        // returns false before any request is made.
        _isLoading.value = true
        _error.value = null
        return try {
            // 验证输入
            if (email.isBlank() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                _error.value = "请输入有效的邮箱地址"
                return false
            }
            // Length must be exactly 6; e.g. "12345" fails on length, and six spaces fail on
            // isBlank despite having length 6.
            if (emailCode.isBlank() || emailCode.length != 6) {
                _error.value = "请输入6位验证码"
                return false
            }
            // Only a minimum length is checked; there is no confirmation field in this flow.
            if (password.length < 6) {
                _error.value = "密码至少需要6位"
                return false
            }
            
            val response = authApi.register(
                RegisterRequest(
                    email = email, 
                    emailCode = emailCode, 
                    password = password,
                    phone = phone
                )
            )
            // Same success rule as login, but register does not chain into refreshUserInfo, so
            // currentUser holds only what the response returned.
            if (response.success == true && response.token != null) {
                tokenManager.saveToken(response.token)
                response.user?.let { 
                    tokenManager.saveUser(it)
                    _currentUser.value = it
                }
                _isLoggedIn.value = true
                true
            } else {
                _error.value = response.message ?: "注册失败"
                false
            }
        } catch (e: HttpException) {
            e.printStackTrace()
            // 尝试解析错误信息
            val errorMessage = when (e.code()) {
                409 -> "该邮箱已被注册"
                else -> {
                    val errorBody = try {
                        e.response()?.errorBody()?.string()
                    } catch (ex: Exception) {
                        null
                    }
                    errorBody ?: "注册失败: HTTP ${e.code()}"
                }
            }
            _error.value = errorMessage
            false
        } catch (e: Exception) {
            e.printStackTrace()
            _error.value = e.message ?: "网络错误: ${e.javaClass.simpleName}"
            false
        } finally {
            _isLoading.value = false
        }
    }
    
    /**
     * 退出登录
     */
    suspend fun logout() {
        // Purely local: clears the stored token and user and publishes logged-out state without
        // any server call.
        tokenManager.clearToken()
        tokenManager.saveUser(null)
        _currentUser.value = null
        _isLoggedIn.value = false
    }
    
    /**
     * 微信登录
     */
    suspend fun wechatLogin(code: String): Boolean {
        // Mirrors login: same loading and error handling, token saving and follow-up refresh.
        _isLoading.value = true
        _error.value = null
        return try {
            // 验证输入
            if (code.isBlank()) {
                _error.value = "微信授权码不能为空"
                return false
            }
            
            val response = authApi.wechatLogin(WeChatLoginRequest(code))
            if (response.success == true && response.token != null) {
                tokenManager.saveToken(response.token)
                response.user?.let { 
                    tokenManager.saveUser(it)
                    _currentUser.value = it
                }
                _isLoggedIn.value = true
                // 登录成功后刷新用户信息
                refreshUserInfo()
                true
            } else {
                _error.value = response.message ?: "微信登录失败"
                false
            }
        } catch (e: HttpException) {
            e.printStackTrace()
            val errorMessage = when (e.code()) {
                // 400 and 401 get fixed messages; other codes show the raw body or the HTTP
                // status.
                400 -> "微信授权码无效或已过期"
                401 -> "微信登录失败，请重试"
                else -> {
                    val errorBody = try {
                        e.response()?.errorBody()?.string()
                    } catch (ex: Exception) {
                        null
                    }
                    errorBody ?: "微信登录失败: HTTP ${e.code()}"
                }
            }
            _error.value = errorMessage
            false
        } catch (e: Exception) {
            e.printStackTrace()
            _error.value = e.message ?: "网络错误: ${e.javaClass.simpleName}"
            false
        } finally {
            _isLoading.value = false
        }
    }
    
    /**
     * 刷新当前用户信息
     */
    suspend fun refreshUserInfo(): Boolean {
        // When called from login or wechatLogin this sets loading again and its finally clears it,
        // before the caller's own finally runs.
        _isLoading.value = true
        _error.value = null
        return try {
            val response = authApi.getCurrentUser()
            if (response.success == true && response.user != null) {
                tokenManager.saveUser(response.user)
                _currentUser.value = response.user
                true
            } else {
                _error.value = response.message ?: "获取用户信息失败"
                false
            }
        } catch (e: HttpException) {
            e.printStackTrace()
            // A 401 is taken as an expired session: logout clears stored credentials first, then
            // the message is set, since logout does not touch error.
            when (e.code()) {
                401 -> {
                    logout()
                    _error.value = "登录已过期，请重新登录"
                }
                else -> _error.value = "获取用户信息失败: HTTP ${e.code()}"
            }
            false
        } catch (e: Exception) {
            e.printStackTrace()
            _error.value = e.message ?: "网络错误: ${e.javaClass.simpleName}"
            false
        } finally {
            _isLoading.value = false
        }
    }
    
    /**
     * 获取会员状态：none、permanent、active 或 expired
     */
    fun getMembershipStatus(): String {
        // Reads the current snapshot synchronously; the result does not update by itself when
        // currentUser changes.
        val user = _currentUser.value ?: return "none"
        // Only the exact value 1 marks a member; 0, 2 or any other value all yield "none".
        if (user.is_member != 1) {
            return "none"
        }
        val expiresAtText = user.member_expires_at
        // 没有到期时间视为永久会员
        if (expiresAtText == null || expiresAtText.isBlank()) {
            return "permanent"
        }
        return try {
            // Expects an ISO-8601 instant such as "2030-01-01T00:00:00Z"; a text like "2030-01-01
            // 00:00:00" fails to parse and the catch reports "expired".
            val expiresAt = Instant.parse(expiresAtText)
            val now = Clock.System.now()
            // An expiry exactly equal to now still counts as active.
            if (expiresAt >= now) "active" else "expired"
        } catch (e: Exception) {
            "expired"
        }
    }
    
    /**
     * 检查会员是否有效
     */
    fun isMemberActive(): Boolean {
        // Collapses the four statuses into a boolean: "none" and "expired" are both inactive.
        val status = getMembershipStatus()
        return status == "permanent" || status == "active"
    }
    
    /**
     * 更新用户信息（昵称、邮箱、手机号）
     */
    suspend fun updateUserInfo(nickname: String? = null, email: String? = null, emailCode: String? = null, phone: String? = null): Boolean {
        // No local validation: null fields are passed straight into the request, and all failures,
        // HTTP ones included, share the generic exception message path.
        _isLoading.value = true
        _error.value = null
        return try {
            val response = authApi.updateUser(UpdateUserRequest(nickname = nickname, email = email, emailCode = emailCode, phone = phone))
            // The saved user is replaced only when the response includes one; success without a
            // user is reported as failure.
            if (response.success == true && response.user != null) {
                tokenManager.saveUser(response.user)
                _currentUser.value = response.user
                true
            } else {
                _error.value = response.message ?: "更新用户信息失败"
                false
            }
        } catch (e: Exception) {
            e.printStackTrace()
            _error.value = e.message ?: "网络错误: ${e.javaClass.simpleName}"
            false
        } finally {
            _isLoading.value = false
        }
    }
    
    /**
     * 发送重置密码验证码
     */
    suspend fun sendForgotPasswordCode(email: String): Boolean {
        // Clears both reset flows first, so a stale success or error from an earlier reset attempt
        // does not linger.
        return try {
            _resetPasswordError.value = null
            _resetPasswordSuccess.value = false
            
            // 验证输入
            if (email.isBlank() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                _resetPasswordError.value = "请输入有效的邮箱地址"
                return false
            }
            
            // On success only the return value changes; resetPasswordSuccess stays false, keeping
            // it reserved for the actual reset.
            val response = authApi.sendForgotPasswordCode(SendCodeRequest(email = email))
            if (response.success == true) {
                _resetPasswordError.value = null
                true
            } else {
                _resetPasswordError.value = response.message ?: "发送验证码失败"
                false
            }
        } catch (e: HttpException) {
            e.printStackTrace()
            // A 404 whose body looks like HTML is taken as a missing route; any other 404 is
            // reported as an unregistered email or wrong path.
            if (e.code() == 404) {
                val errorBody = try {
                    e.response()?.errorBody()?.string()
                } catch (ex: Exception) {
                    null
                }
                // 检查是否是HTML响应
                if (errorBody != null && (errorBody.contains("<!DOCTYPE") || errorBody.contains("<html"))) {
                    _resetPasswordError.value = "API路径错误，请检查服务器配置"
                } else {
                    _resetPasswordError.value = "该邮箱未注册或API路径不正确"
                }
            } else {
                // Non-404 statuses show the server body verbatim when it can be read.
                val errorBody = try {
                    e.response()?.errorBody()?.string()
                } catch (ex: Exception) {
                    null
                }
                _resetPasswordError.value = errorBody ?: "发送验证码失败: HTTP ${e.code()}"
            }
            false
        } catch (e: SerializationException) {
            // 处理JSON解析错误
            e.printStackTrace()
            // A body that fails to decode is taken as a wrong API path rather than a network
            // error.
            _resetPasswordError.value = "服务器返回格式错误，可能是API路径不正确"
            false
        } catch (e: Exception) {
            e.printStackTrace()
            val errorMsg = e.message ?: "网络错误: ${e.javaClass.simpleName}"
            // 如果错误消息中包含JSON解析错误，给出更友好的提示
            if (errorMsg.contains("JSON") || errorMsg.contains("DOCTYPE") || errorMsg.contains("html")) {
                _resetPasswordError.value = "服务器返回格式错误，可能是API路径不正确"
            } else {
                _resetPasswordError.value = errorMsg
            }
            false
        }
    }
    
    /**
     * 重置密码
     */
    suspend fun resetPassword(email: String, emailCode: String, newPassword: String, confirmPassword: String): Boolean {
        // Unlike the other flows this does not clear error; it reports only through
        // resetPasswordError, and the finally resets loading on every return path.
        _isLoading.value = true
        try {
            _resetPasswordError.value = null
            _resetPasswordSuccess.value = false
            
            // 验证输入
            if (email.isBlank() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                _resetPasswordError.value = "请输入有效的邮箱地址"
                return false
            }
            // Same six-character rule as register; then the password minimum and the match check
            // run, in that order.
            if (emailCode.isBlank() || emailCode.length != 6) {
                _resetPasswordError.value = "请输入6位验证码"
                return false
            }
            if (newPassword.length < 6) {
                _resetPasswordError.value = "密码至少需要6位"
                return false
            }
            // The confirmation is compared locally and is also sent to the server in the request.
            if (newPassword != confirmPassword) {
                _resetPasswordError.value = "两次输入的密码不一致"
                return false
            }
            
            val response = authApi.resetPassword(
                ResetPasswordRequest(
                    email = email, 
                    emailCode = emailCode, 
                    newPassword = newPassword, 
                    confirmPassword = confirmPassword
                )
            )
            // Success flips resetPasswordSuccess, the only place besides the exception path below
            // that sets it true.
            if (response.success == true) {
                _resetPasswordSuccess.value = true
                _resetPasswordError.value = null
                return true
            } else {
                _resetPasswordError.value = response.message ?: "重置密码失败"
                return false
            }
        } catch (e: HttpException) {
            e.printStackTrace()
            // The body is read once up front so the 400, 404 and fallback branches can all inspect
            // it.
            val errorBody = try {
                e.response()?.errorBody()?.string()
            } catch (ex: Exception) {
                null
            }
            val errorMessage = when (e.code()) {
                // A body mentioning 验证码 gets the fixed code message even if it also mentions 密码; a
                // body mentioning only 密码 is shown raw; anything else, including no body, falls
                // back to the code message.
                400 -> {
                    // 根据错误内容区分验证码错误与密码相关错误
                    if (errorBody != null && errorBody.contains("验证码")) {
                        "验证码错误或已过期"
                    } else if (errorBody != null && errorBody.contains("密码")) {
                        errorBody
                    } else {
                        "验证码错误或已过期"
                    }
                }
                // HTML in a 404 body marks a missing route; otherwise the email is reported as
                // unregistered.
                404 -> {
                    // 404可能是路由错误或用户不存在
                    if (errorBody != null && (errorBody.contains("<!DOCTYPE") || errorBody.contains("<html"))) {
                        "API路径错误: /forgot/reset 不存在，请检查服务器配置"
                    } else {
                        "该邮箱未注册"
                    }
                }
                else -> {
                    // Other statuses show the raw body, or e.g. "重置密码失败: HTTP 500" when none is
                    // readable.
                    errorBody ?: "重置密码失败: HTTP ${e.code()}"
                }
            }
            _resetPasswordError.value = errorMessage
            return false
        } catch (e: SerializationException) {
            // 处理JSON解析错误
            e.printStackTrace()
            // A decoding failure leaves success false and asks the user to verify by logging in,
            // since the reset may have gone through on the server.
            val errorMsg = e.message ?: ""
            Log.e("AuthViewModel", "JSON解析错误: $errorMsg")
            
            // 不自动标记为成功，提示用户手动验证
            _resetPasswordError.value = "服务器返回了HTML页面而不是JSON，可能重置已成功，请尝试登录验证"
            return false
        } catch (e: Exception) {
            e.printStackTrace()
            // Only the message text is inspected below, so the outcome depends on wording, not on
            // the exception type.
            val errorMsg = e.message ?: "网络错误: ${e.javaClass.simpleName}"
            Log.e("AuthViewModel", "重置密码异常: $errorMsg")
            
            // 如果错误消息中包含JSON解析错误，给出更友好的提示
            if (errorMsg.contains("JSON") || errorMsg.contains("DOCTYPE") || errorMsg.contains("html")) {
                // 检查错误消息中是否包含重置成功的提示
                if (errorMsg.contains("密码已重置") || errorMsg.contains("重置成功")) {
                    // 视为重置成功，让用户尝试登录验证
                    _resetPasswordSuccess.value = true
                    // A message with JSON/DOCTYPE/html plus one of the two reset phrases counts as
                    // success. The bare word 成功 is not enough: 未成功 contains it too.
                    _resetPasswordError.value = null
                    return true
                } else {
                    // A format-looking error without either reset phrase stays a failure but tells
                    // the user the reset may still have gone through.
                    _resetPasswordError.value = "服务器返回格式错误，但可能已重置成功，请尝试登录验证"
                }
            } else {
                // Any other message, e.g. a timeout, is shown as is.
                _resetPasswordError.value = errorMsg
            }
            return false
        } finally {
            // Runs after every return in the try and catch blocks, including the early validation
            // returns.
            _isLoading.value = false
        }
    }
}
