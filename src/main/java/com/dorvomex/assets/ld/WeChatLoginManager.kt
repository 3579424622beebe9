/*
 * Wraps the WeChat OpenSDK for login. init lazily creates and registers a single IWXAPI. login
 * checks that WeChat is installed and sends a SendAuth request. Each outcome is published as a
 * WeChatLoginResult on a StateFlow. Failures that happen locally are published by login itself,
 * while other results come in through handleLoginResult. clearLoginResult resets the flow to null
 * so that a repeated, equal result can be seen again.
 */
package com.dorvomex.assets.ld

import android.content.Context
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * 微信登录管理类
 * 
 * 负责与微信SDK的交互，处理登录请求和回调
 */
object WeChatLoginManager {
    
    /**
     * 微信AppID
     */
    const val WX_APP_ID = "YOUR_WX_APP_ID"
    
    // 微信API实例
    private var api: IWXAPI? = null
    
    // 登录结果流
    private val _loginResult = MutableStateFlow<WeChatLoginResult?>(null)
    /**
     * A StateFlow keeps only the latest value and skips equal ones. Two identical error results in
     * a row therefore emit once, unless clearLoginResult runs between them.
     */
    val loginResult: StateFlow<WeChatLoginResult?> = _loginResult.asStateFlow()
    
    /**
     * 初始化微信API
     */
    fun init(context: Context) {
        // Only the first call creates the API. Later calls keep that instance, whatever context
        // they pass.
        if (api == null) {
            api = WXAPIFactory.createWXAPI(context, WX_APP_ID, true)
            api?.registerApp(WX_APP_ID)
            android.util.Log.d("WeChatLoginManager", "微信 API 初始化完成")
        }
    }
    
    /**
     * 检查微信是否已安装
     */
    fun isWXAppInstalled(): Boolean {
        return api?.isWXAppInstalled ?: false
    }
    
    /**
     * 检查微信是否支持API调用
     */
    fun isWXAppSupportAPI(): Boolean {
        return isWXAppInstalled()
    }
    
    /**
     * 发起微信登录
     * 
     * @param context 上下文
     * @return 是否成功发起登录请求
     */
    fun login(context: Context): Boolean {
        // 确保API已初始化
        init(context)
        
        // Since init has just run, this branch is reached only if createWXAPI gave back null.
        if (api == null) {
            android.util.Log.e("WeChatLoginManager", "微信 API 未初始化")
            return false
        }
        
        // 检查微信是否已安装
        if (!isWXAppInstalled()) {
            android.util.Log.e("WeChatLoginManager", "微信未安装")
            // The message is published on loginResult as well as returned as false, so observers
            // see it without checking the return value.
            handleLoginResult(null, "请先安装微信")
            return false
        }
        
        // 检查微信是否支持API调用
        if (!isWXAppSupportAPI()) {
            android.util.Log.e("WeChatLoginManager", "微信版本不支持")
            handleLoginResult(null, "微信版本过低，请更新微信")
            return false
        }
        
        // 构建授权请求
        val req = SendAuth.Req().apply {
            // 授权作用域：获取用户信息
            scope = "snsapi_userinfo"
            // 请求标识，回调中会原样带回
            state = "wechat_login_${System.currentTimeMillis()}"
        }
        
        // 发送授权请求
        val result = api?.sendReq(req) ?: false
        
        // A true result only means the request was sent. login returns before any authorization
        // code exists, so the caller has to watch loginResult for the code.
        if (!result) {
            android.util.Log.e("WeChatLoginManager", "发送微信登录请求失败")
            handleLoginResult(null, "无法打开微信，请稍后重试")
        } else {
            android.util.Log.d("WeChatLoginManager", "已发送微信登录请求")
        }
        
        return result
    }
    
    /**
     * 处理微信登录回调
     * 
     * @param code 授权码（登录成功时有值）
     * @param error 错误信息（登录失败时有值）
     */
    fun handleLoginResult(code: String?, error: String?) {
        // A new result is built on every call. The failures in login pass a null code with a
        // user-facing message, for example (null, "请先安装微信").
        _loginResult.value = WeChatLoginResult(code, error)
    }
    
    /**
     * 清除登录结果
     */
    fun clearLoginResult() {
        _loginResult.value = null
    }
}
