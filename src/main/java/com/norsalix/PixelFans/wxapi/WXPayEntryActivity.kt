/*
 * Receives the response WeChat sends after a payment, records its outcome and returns to
 * MainActivity. Both onCreate and onNewIntent pass the current intent to the IWXAPI, which calls
 * back onReq or onResp on this activity. onResp maps only pay-type responses to RESULT_SUCCESS,
 * RESULT_CANCEL or RESULT_FAIL in WeChatPayResultStore. It then always starts MainActivity and
 * finishes.
 */
package com.norsalix.PixelFans.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.norsalix.PixelFans.MainActivity
import com.norsalix.PixelFans.utils.WeChatPayResultStore
import com.norsalix.PixelFans.wechat.WeChatLoginManager
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * 微信支付结果回调 Activity。
 *
 * 微信 SDK 支付完成后启动此 Activity，参数 resp.errCode 表示结果：
 *   0  = 成功
 *   -2 = 用户取消
 *   其他 = 失败
 */
class WXPayEntryActivity : Activity(), IWXAPIEventHandler {

    private lateinit var api: IWXAPI

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        api = WXAPIFactory.createWXAPI(this, WeChatLoginManager.WECHAT_APP_ID, false)
        // handleIntent dispatches to onReq or onResp, and without it no result is recorded.
        api.handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // setIntent makes getIntent return this newest intent instead of the launch intent.
        setIntent(intent)
        api.handleIntent(intent, this)
    }

    override fun onReq(baseReq: BaseReq) {
        finish()
    }

    override fun onResp(baseResp: BaseResp) {
        // Responses of other types record nothing but still navigate back below.
        if (baseResp.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            when (baseResp.errCode) {
                BaseResp.ErrCode.ERR_OK -> {
                    // 支付成功 – 将结果持久化到 SharedPreferences
                    WeChatPayResultStore.recordResult(this, WeChatPayResultStore.RESULT_SUCCESS)
                }
                BaseResp.ErrCode.ERR_USER_CANCEL -> {
                    WeChatPayResultStore.recordResult(this, WeChatPayResultStore.RESULT_CANCEL)
                }
                else -> {
                    // Any code other than ERR_OK and ERR_USER_CANCEL, for example -1, counts as a
                    // failure.
                    WeChatPayResultStore.recordResult(this, WeChatPayResultStore.RESULT_FAIL)
                }
            }
        }
        // 跳回主界面
        startActivity(
            Intent(this, MainActivity::class.java).addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            )
        )
        // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity is reused and the activities
        // above it are cleared. Finishing here leaves MainActivity in front.
        finish()
    }
}
