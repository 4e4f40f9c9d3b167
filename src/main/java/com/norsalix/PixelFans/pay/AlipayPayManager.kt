/*
 * Runs an Alipay payment by loading the SDK's PayTask class through reflection, so the app builds
 * without the SDK and only fails at run time, returning null. startPay moves to the IO dispatcher,
 * creates a PayTask bound to the given activity, calls payV2 with the order string, and returns
 * just the resultStatus entry of the returned map.
 */
package com.norsalix.PixelFans.pay

import android.app.Activity
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 支付宝支付封装。
 *
 * 通过反射调用支付宝 SDK（com.alipay.sdk.app.PayTask），
 * 需要把支付宝 SDK 的 aar 放进 app/libs。
 */
object AlipayPayManager {

    private const val TAG = "AlipayPayManager"

    /**
     * 传入服务端返回的 orderStr，调用支付宝 SDK。
     * 返回支付宝原始的 resultStatus 字符串（"9000" 表示成功，"6001" 表示取消等），
     * SDK 缺失或出错时返回 null。
     */
    suspend fun startPay(activity: Activity, orderStr: String): String? {
        return withContext(Dispatchers.IO) {
            try {
                val payTaskClass = Class.forName("com.alipay.sdk.app.PayTask")
                val constructor = payTaskClass.getConstructor(Activity::class.java)
                val payTask = constructor.newInstance(activity)
                val payV2Method = payTaskClass.getMethod("payV2", String::class.java, Boolean::class.javaPrimitiveType)
                val result = payV2Method.invoke(payTask, orderStr, false) as? Map<*, *>
                // The cast throws if resultStatus is not a String, and the generic catch turns
                // that into null; a non-map result simply gives a null status.
                val status = result?.get("resultStatus") as String?
                Log.d(TAG, "Alipay resultStatus = $status, result = $result")
                status
            } catch (e: ClassNotFoundException) {
                Log.e(TAG, "Alipay SDK not found, please add aar to app/libs", e)
                null
            } catch (e: Exception) {
                Log.e(TAG, "startPay error", e)
                null
            }
        }
    }
}
