/*
 * Receives WeChat SDK callbacks and turns a login authorization response into a call to
 * WeChatLoginManager.handleLoginResult, with either an auth code or an error message. onCreate
 * builds the api with the shared app id and passes the launching intent to handleIntent, which
 * reports back to onReq or onResp on this same instance. The activity finishes after any response,
 * after an intent the SDK did not handle, or after an exception.
 */
package com.dorvomex.assets.ld.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import com.dorvomex.assets.ld.WeChatLoginManager
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class WXEntryActivity : Activity(), IWXAPIEventHandler {
    /**
     * Set in onCreate before any handleIntent call; onNewIntent depends on that, since it only
     * runs on an already created instance.
     */
    private lateinit var api: IWXAPI
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d("WXEntryActivity", "onCreate: intent=$intent")
        Log.d("WXEntryActivity", "onCreate: packageName=$packageName")
        // 初始化微信API
        api = WXAPIFactory.createWXAPI(this, WeChatLoginManager.WX_APP_ID, false)
        
        try {
            // A false result means no callback will arrive to finish the activity, so it is
            // finished here instead.
            val handled = api.handleIntent(intent, this)
            Log.d("WXEntryActivity", "handleIntent 返回: $handled")
            if (!handled) {
                Log.w("WXEntryActivity", "微信回调未被处理，可能不是微信回调")
                finish()
            }
        } catch (e: Exception) {
            Log.e("WXEntryActivity", "处理微信回调异常", e)
            finish()
        }
    }
    
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent in step with the newest callback; unlike onCreate, a false
        // result or exception here is not handled.
        setIntent(intent)
        api.handleIntent(intent, this)
    }
    
    override fun onReq(req: BaseReq?) {
        // Requests are only logged and do not finish the activity.
        Log.d("WXEntryActivity", "onReq: ${req?.type}")
        // 不处理微信请求，只记录类型
    }
    
    override fun onResp(resp: BaseResp?) {
        Log.d("WXEntryActivity", "onResp: type=${resp?.type}, errCode=${resp?.errCode}")
        
        when (resp?.type) {
            ConstantsAPI.COMMAND_SENDAUTH -> {
                // If the object is not a SendAuth.Resp, the cast yields null and the login manager
                // is never told, though the activity still finishes.
                val authResp = resp as? SendAuth.Resp
                if (authResp != null) {
                    when (authResp.errCode) {
                        BaseResp.ErrCode.ERR_OK -> {
                            val code = authResp.code
                            Log.d("WXEntryActivity", "微信登录成功，code: $code")
                            // Success is the only branch that passes a code; every other branch
                            // passes a null code with a message.
                            WeChatLoginManager.handleLoginResult(code, null)
                        }
                        BaseResp.ErrCode.ERR_USER_CANCEL -> {
                            Log.d("WXEntryActivity", "用户取消微信登录")
                            WeChatLoginManager.handleLoginResult(null, "用户取消登录")
                        }
                        BaseResp.ErrCode.ERR_AUTH_DENIED -> {
                            Log.d("WXEntryActivity", "用户拒绝微信授权")
                            WeChatLoginManager.handleLoginResult(null, "用户拒绝授权")
                        }
                        else -> {
                            Log.e("WXEntryActivity", "微信登录失败，errCode: ${authResp.errCode}")
                            WeChatLoginManager.handleLoginResult(null, "登录失败，错误码: ${authResp.errCode}")
                        }
                    }
                }
            }
            else -> {
                // A null resp also lands here and is only logged.
                Log.d("WXEntryActivity", "其他类型的回调: ${resp?.type}")
            }
        }
        
        // 关闭当前Activity
        finish()
    }
}
