/*
 * Carries one WeChat Pay outcome between Activities through a private SharedPreferences file. The
 * expected order is setPendingProductId before paying, then recordResult when the outcome arrives,
 * which copies the pending id into the result slot and removes it, then consumeResult.
 * consumeResult returns the code and id once and resets the code to RESULT_NONE. A second consume,
 * or one before any record, returns null.
 */
package com.norsalix.PixelFans.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * 跨 Activity 的微信支付结果存储，使用 SharedPreferences 存储。
 */
object WeChatPayResultStore {

    private const val PREFS = "wechat_pay_result_store"
    private const val KEY_RESULT_CODE = "result_code"
    private const val KEY_PENDING_PRODUCT_ID = "pending_product_id"
    private const val KEY_RESULT_PRODUCT_ID = "result_product_id"

    // 0 = 无结果, 1 = 成功, 2 = 取消, 3 = 失败
    const val RESULT_NONE = 0
    const val RESULT_SUCCESS = 1
    const val RESULT_CANCEL = 2
    const val RESULT_FAIL = 3

    fun setPendingProductId(context: Context, productId: Int) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putInt(KEY_PENDING_PRODUCT_ID, productId)
            .apply()
    }

    fun recordResult(context: Context, resultCode: Int) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // If no pending id was set, -1 is stored as the result id.
        val productId = prefs.getInt(KEY_PENDING_PRODUCT_ID, -1)
        prefs.edit()
            .putInt(KEY_RESULT_CODE, resultCode)
            .putInt(KEY_RESULT_PRODUCT_ID, productId)
            .remove(KEY_PENDING_PRODUCT_ID)
            .apply()
    }

    /** 消费并删除结果，返回 (resultCode, productId) 或 null */
    fun consumeResult(context: Context): PayResult? {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val code = prefs.getInt(KEY_RESULT_CODE, RESULT_NONE)
        if (code == RESULT_NONE) return null
        val productId = prefs.getInt(KEY_RESULT_PRODUCT_ID, -1)
        prefs.edit()
            .putInt(KEY_RESULT_CODE, RESULT_NONE)
            .remove(KEY_RESULT_PRODUCT_ID)
            .apply()
        // takeIf keeps only positive ids, so a stored -1 or 0 becomes null. For example, pending
        // id 42 with RESULT_SUCCESS gives PayResult(1, 42).
        return PayResult(code, productId.takeIf { it > 0 })
    }

    data class PayResult(val code: Int, val productId: Int?)
}
