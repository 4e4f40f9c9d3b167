/*
 * Submits an order, then launches WeChat or Alipay payment with the returned data while the paying
 * dialog flag is set. Each failure shows a toast and returns early, and the finally block resets
 * the flag on every path. Alipay's raw status is mapped into WeChatPayResultStore result codes
 * here, while the WeChat outcome is not recorded in this function.
 */
package com.norsalix.PixelFans.ui.screens

import android.app.Activity
import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.norsalix.PixelFans.api.ApiClient
import com.norsalix.PixelFans.api.OrderSubmitRequest
import com.norsalix.PixelFans.pay.AlipayPayManager
import com.norsalix.PixelFans.utils.WeChatPayResultStore
import com.norsalix.PixelFans.wechat.WeChatPayManager
import org.json.JSONObject

internal suspend fun submitOrder(
    request: OrderSubmitRequest,
    productIdInt: Int?,
    context: Context,
    activity: Activity?,
    showPayingDialog: MutableState<Boolean>,
    payMethod: MutableState<String>
) {
    showPayingDialog.value = true
    try {
        val resp = try {
            ApiClient.apiService.orderSubmit(request)
        } catch (_: Exception) {
            Toast.makeText(context, "网络异常，稍后重试", Toast.LENGTH_SHORT).show()
            // Returning from inside the outer try still runs finally, so the dialog is hidden.
            return
        }

        val body = resp.body()
        if (!resp.isSuccessful || body == null) {
            Toast.makeText(context, "网络异常，稍后重试", Toast.LENGTH_SHORT).show()
            return
        }
        // Any business code other than "200", or blank data, counts as an order failure; the
        // server message is shown when present.
        if (body.code != "200" || body.data.isNullOrBlank()) {
            Toast.makeText(context, body.msg ?: "下单失败", Toast.LENGTH_SHORT).show()
            return
        }

        // Saved before either payment method is launched.
        if (productIdInt != null) {
            WeChatPayResultStore.setPendingProductId(context, productIdInt)
        }

        // Any value other than "wechat" takes the Alipay path.
        if (payMethod.value == "wechat") {
            val ok = activity != null && WeChatPayManager.startPay(activity, body.data!!)
            if (!ok) Toast.makeText(context, "拉起微信支付失败", Toast.LENGTH_SHORT).show()
        } else {
            // Malformed JSON or a missing orderStr key both yield an empty string, which the blank
            // check below rejects.
            val orderStr = try {
                JSONObject(body.data ?: "").optString("orderStr")
            } catch (_: Exception) {
                ""
            }
            if (activity == null || orderStr.isBlank()) {
                Toast.makeText(context, "拉起支付宝支付失败", Toast.LENGTH_SHORT).show()
            } else {
                val status = AlipayPayManager.startPay(activity, orderStr)
                // 支付结果记录码：1 成功，2 取消，3 其他失败
                when (status) {
                    "9000" -> WeChatPayResultStore.recordResult(context, WeChatPayResultStore.RESULT_SUCCESS)
                    "6001" -> WeChatPayResultStore.recordResult(context, WeChatPayResultStore.RESULT_CANCEL)
                    // A null status means the SDK was absent or threw, so no result is recorded.
                    null -> Toast.makeText(context, "拉起支付宝支付失败", Toast.LENGTH_SHORT).show()
                    else -> WeChatPayResultStore.recordResult(context, WeChatPayResultStore.RESULT_FAIL)
                }
            }
        }
    } catch (_: Exception) {
        Toast.makeText(context, "网络异常，稍后重试", Toast.LENGTH_SHORT).show()
    } finally {
        showPayingDialog.value = false
    }
}
