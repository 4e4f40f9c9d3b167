package com.norsalix.PixelFans.wechat

import android.app.Activity
import android.content.Context
import android.util.Log
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * WeChat login manager.
 *
 * Usage:
 *   1. Call [init] once to register the app with WeChat
 *   2. Call [startLogin] from any Activity to launch the WeChat auth flow
 *   3. [WXEntryActivity.onResp] will be triggered by the WeChat SDK
 *      → parsed to SendAuth.Resp and forwarded to [handleAuthResp]
 *   4. [handleAuthResp] invokes the registered callback with the auth code
 */
object WeChatLoginManager {

    private const val TAG = "WeChatLoginManager"

    const val WECHAT_APP_ID = "YOUR_WECHAT_APP_ID"

    @Volatile
    private var wxApi: IWXAPI? = null

    /** Callback for the current pending login – null when no login is in-flight */
    @Volatile
    private var loginCallback: ((code: String?, error: String?) -> Unit)? = null

    /**
     * Initialize the WeChat API. Safe to call multiple times (idempotent).
     */
    fun init(context: Context) {
        if (wxApi != null) return
        // The application context is used so the cached API does not keep the Activity alive.
        wxApi = WXAPIFactory.createWXAPI(context.applicationContext, WECHAT_APP_ID, true).also {
            it.registerApp(WECHAT_APP_ID)
        }
    }

    /**
     * Launch WeChat authorization flow.
     * @param activity the calling Activity (used for context)
     * @param callback invoked with (authCode, errorMsg).
     *                 On success: authCode != null, errorMsg == null
     *                 On failure: authCode == null, errorMsg describes the error
     */
    fun startLogin(activity: Activity, callback: (code: String?, error: String?) -> Unit) {
        // Falls back to lazy init if init was never called.
        val api = wxApi ?: run {
            init(activity)
            wxApi
        }

        // A new login replaces any pending callback, and the earlier one is then never invoked.
        this.loginCallback = callback

        val req = SendAuth.Req().apply {
            scope = "snsapi_userinfo"
            state = "pixel_wechat_login"
        }

        // If WeChat cannot be launched, no response will arrive, so the callback is told now and
        // cleared.
        if (!api!!.sendReq(req)) {
            Log.e(TAG, "sendReq failed")
            loginCallback?.invoke(null, "唤起微信失败")
            loginCallback = null
        }
    }

    /**
     * Called from [WXEntryActivity.onResp] once WeChat returns the auth result.
     */
    fun handleAuthResp(resp: SendAuth.Resp) {
        // Taking and clearing the callback first means each login gets at most one result. A late
        // or repeated response is only logged.
        val cb = loginCallback
        loginCallback = null

        if (cb == null) {
            Log.w(TAG, "loginCallback is null, resp: $resp")
            return
        }

        when (resp.errCode) {
            BaseResp.ErrCode.ERR_OK -> {
                val code = resp.code
                cb(code, null)
            }
            BaseResp.ErrCode.ERR_USER_CANCEL -> {
                cb(null, "用户取消微信登录")
            }
            BaseResp.ErrCode.ERR_AUTH_DENIED -> {
                cb(null, "用户拒绝微信登录")
            }
            else -> {
                // When WeChat gives no errStr, the message falls back to one built from the
                // numeric code.
                cb(null, resp.errStr ?: "微信登录失败，错误码：${resp.errCode}")
            }
        }
    }
}
