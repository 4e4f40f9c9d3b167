package com.norsalix.PixelFans.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.norsalix.PixelFans.wechat.WeChatLoginManager
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * WeChat callback Activity.
 *
 * WeChat SDK launches this Activity after the user completes auth in WeChat.
 * The package name and class name MUST be exactly:
 *   Package : <your applicationId>
 *   Class   : <package>.wxapi.WXEntryActivity
 */
class WXEntryActivity : Activity(), IWXAPIEventHandler {

    private lateinit var api: IWXAPI

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        api = WXAPIFactory.createWXAPI(this, WeChatLoginManager.WECHAT_APP_ID, false)
        // handleIntent must be called here so WeChat can deliver the response
        api.handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent current for a reused instance before the new response is
        // parsed.
        setIntent(intent)
        api.handleIntent(intent, this)
    }

    /** Called when WeChat sends us a request – we don't expect any, just finish. */
    override fun onReq(baseReq: BaseReq) {
        // Finishes immediately so this screen never stays visible.
        finish()
    }

    /** Called when WeChat responds with the auth result. */
    override fun onResp(baseResp: BaseResp) {
        // Only auth responses are forwarded. Other response types just close this Activity.
        if (baseResp is SendAuth.Resp) {
            WeChatLoginManager.handleAuthResp(baseResp)
        }
        // Finishes on every response so the user returns to the screen that started the login.
        finish()
    }
}
