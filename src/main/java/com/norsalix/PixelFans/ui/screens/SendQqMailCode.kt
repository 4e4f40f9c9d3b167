/*
 * Asks the server to mail a code to a QQ address and marks it sent, which lets authQqMailCode
 * proceed. The loading flag is cleared in finally on every outcome.
 */
package com.norsalix.PixelFans.ui.screens

import android.content.Context
import android.widget.Toast
import com.norsalix.PixelFans.api.ApiClient
import com.norsalix.PixelFans.api.SendQQMailCodeRequest

internal suspend fun sendQqMailCode(
    context: Context,
    local: String,
    warehouseBlockingLoading: androidx.compose.runtime.MutableState<Boolean>,
    hasSentQqMailCode: androidx.compose.runtime.MutableState<Boolean>
) {
    // local is not trimmed here, unlike in authQqMailCode.
    val emailToSend = "$local@qq.com"
    warehouseBlockingLoading.value = true
    try {
        val resp = ApiClient.apiService.sendQQMailCode(SendQQMailCodeRequest(emailToSend))
        // A non-200 reply leaves hasSentQqMailCode unchanged and shows no message.
        if (resp.isSuccessful && resp.body()?.code == "200") {
            hasSentQqMailCode.value = true
        }
    } catch (e: Exception) {
        Toast.makeText(context, "网络异常，稍后重试", Toast.LENGTH_SHORT).show()
    } finally {
        warehouseBlockingLoading.value = false
    }
}
