// Stand-in for the Alipay SDK's PayTask, used by tests and the start command; not part of the app.
// AlipayPayManager finds it by reflection: PayTask(Activity).payV2(String, boolean) -> Map.
package com.alipay.sdk.app

import android.app.Activity
import org.json.JSONObject
import stubs.server.StubServer
import java.net.URLDecoder
import java.util.UUID

class PayTask(@Suppress("UNUSED_PARAMETER") activity: Activity) {

    /**
     * Answers "6001" (user cancelled, unpaid) unless [payNext] is set; then the order named by
     * out_trade_no is marked paid on the stub server and the answer is "9000".
     */
    fun payV2(orderInfo: String, showPayLoading: Boolean): Map<String, String> {
        // showPayLoading is ignored, and no payment screen is shown; the call returns at once.
        val params = parseOrder(orderInfo)
        if (!takePayNext()) {
            return mapOf("resultStatus" to "6001", "memo" to "用户中途取消", "result" to "")
        }
        val outTradeNo = params["out_trade_no"].orEmpty()
        if (outTradeNo.isNotEmpty()) StubServer.current?.markPaid(outTradeNo)
        val response = JSONObject()
            .put("code", "10000")
            .put("msg", "Success")
            .put("out_trade_no", outTradeNo)
            .put("trade_no", UUID.randomUUID().toString().replace("-", "").take(28))
            .put("total_amount", params["total_amount"].orEmpty())
        // The real Alipay result also carries sign and sign_type fields, which are absent here.
        val result = JSONObject().put("alipay_trade_app_pay_response", response)
        return mapOf("resultStatus" to "9000", "memo" to "", "result" to result.toString())
    }

    // orderStr is a query string: key=value pairs joined by '&', values URL-encoded.
    private fun parseOrder(orderInfo: String): Map<String, String> =
        orderInfo.split('&').mapNotNull { pair ->
            val eq = pair.indexOf('=')
            if (eq <= 0) null
            else pair.substring(0, eq) to URLDecoder.decode(pair.substring(eq + 1), "UTF-8")
        }.toMap()

    companion object {
        /** One-shot: the next payV2 call pays the order, then this goes back to false. */
        @JvmStatic
        @Volatile
        var payNext: Boolean = false

        private fun takePayNext(): Boolean = synchronized(this) {
            payNext.also { payNext = false }
        }
    }
}
