/*
 * Runs one-key login: it asks AliyunOneKeyManager for a login token, exchanges it with the server,
 * then saves the returned token and switches the shown screen to home on tab 1. Server and network
 * failures only show a toast and leave the screen state as it was.
 */
package com.norsalix.PixelFans

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.norsalix.PixelFans.aliyun.AliyunOneKeyManager
import com.norsalix.PixelFans.api.ApiClient
import com.norsalix.PixelFans.api.OneClickLoginRequest
import com.norsalix.PixelFans.utils.TokenManager

internal suspend fun oneClickLogin(
    context: Context,
    showHome: MutableState<Boolean>,
    homeSelectedTab: MutableState<Int>,
    showSmsLogin: MutableState<Boolean>,
    showWebView: MutableState<Boolean>
) {
    val result = AliyunOneKeyManager.requestLoginToken(context)
    val token = result.token
    // A failed or empty token ends the flow silently, with no request and no toast.
    if (!result.success || token.isNullOrEmpty()) return

    try {
        val response = ApiClient.apiService.oneClickLogin(OneClickLoginRequest(token))
        if (response.isSuccessful) {
            // The body code is a string, so only the exact text "200" counts as success.
            if (response.body()?.code == "200") {
                response.body()?.data?.let { TokenManager.saveToken(context, it) }
                Toast.makeText(context, "登录成功", Toast.LENGTH_SHORT).show()
                showHome.value = true
                homeSelectedTab.value = 1
                showSmsLogin.value = false
                showWebView.value = false
            } else {
                Toast.makeText(context, response.body()?.msg ?: "一键登录失败", Toast.LENGTH_SHORT).show()
            }
        } else {
            Toast.makeText(context, "一键登录失败: ${response.message()}", Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        Toast.makeText(context, "一键登录失败: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}
