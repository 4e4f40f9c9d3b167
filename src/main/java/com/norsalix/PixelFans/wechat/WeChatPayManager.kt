package com.norsalix.PixelFans.wechat

import android.app.Activity
import android.util.Log
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import org.json.JSONObject

/**
 * WeChat Pay manager – creates its own IWXAPI for each payment.
 */
object WeChatPayManager {

    private const val TAG = "WeChatPayManager"

    /**
     * Launch WeChat Pay with the given signed order data.
     * @param activity calling activity (for context)
     * @param dataJson the signed order data as a JSON string
     * @return true if sendReq succeeded
     */
    fun startPay(activity: Activity, dataJson: String): Boolean {
        // Parse errors and SDK exceptions both come back as false, so callers get a single failure
        // signal.
        return try {
            val json = JSONObject(dataJson)
            val req = PayReq().apply {
                // optString gives an empty value for a missing key, so missing fields do not reach
                // the catch block.
                appId      = json.optString("appid")
                partnerId  = json.optString("partnerid")
                prepayId   = json.optString("prepayid")
                packageValue = json.optString("package")
                nonceStr   = json.optString("noncestr")
                timeStamp  = json.optString("timestamp")
                sign       = json.optString("sign")
            }
            // Create a fresh IWXAPI instance and register the app on it
            val api = WXAPIFactory.createWXAPI(activity.applicationContext, WeChatLoginManager.WECHAT_APP_ID, true)
            // Registered on every call because this instance is separate from the one cached by
            // WeChatLoginManager.
            api.registerApp(WeChatLoginManager.WECHAT_APP_ID)
            val ok = api.sendReq(req)
            if (!ok) Log.e(TAG, "sendReq PayReq failed")
            // True only means the request reached WeChat. The payment outcome arrives later in
            // WXPayEntryActivity.
            ok
        } catch (e: Exception) {
            Log.e(TAG, "startPay error", e)
            false
        }
    }
}
