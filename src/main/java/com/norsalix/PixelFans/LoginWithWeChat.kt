/*
 * Exchanges a WeChat authorization code with the backend and moves the shared Compose state flags
 * to the next screen. A body code of "200" with data status "true" saves the token and opens home
 * on tab 1. Any other status stores the auth data in pendingWeChatAuth and switches to SMS login.
 * Every failure path only shows a toast and leaves the flags untouched.
 */
package com.norsalix.PixelFans

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.norsalix.PixelFans.api.ApiClient
import com.norsalix.PixelFans.api.WeChatAuthData
import com.norsalix.PixelFans.api.WeChatLoginRequest
import com.norsalix.PixelFans.utils.TokenManager

/**
 * 微信登录功能函数
 * 处理微信登录的API调用和UI更新
 */
internal suspend fun loginWithWeChat(
    code: String,
    context: Context,
    showHome: MutableState<Boolean>,
    homeSelectedTab: MutableState<Int>,
    showSmsLogin: MutableState<Boolean>,
    showWebView: MutableState<Boolean>,
    pendingWeChatAuth: MutableState<WeChatAuthData?>
) {
    try {
        val response = ApiClient.apiService.weChatLogin(WeChatLoginRequest(code))
        if (response.isSuccessful) {
            val apiResponse = response.body()
            // The code is compared as a string, and a null body fails this check, so it falls to
            // the generic message below.
            if (apiResponse?.code == "200") {
                // 检查是否已绑定手机号
                if (apiResponse.data?.status == "true") {
                    // 已绑定手机号，直接登录
                    apiResponse.data?.token?.let {
                        // A null token skips saving, but the success toast and navigation below
                        // still run.
                        TokenManager.saveToken(context, it)
                    }
                    Toast.makeText(context, "登录成功", Toast.LENGTH_SHORT).show()
                    showHome.value = true
                    homeSelectedTab.value = 1
                    showSmsLogin.value = false
                    showWebView.value = false
                } else {
                    // 未绑定手机号，需要绑定
                    pendingWeChatAuth.value = apiResponse.data
                    showHome.value = false
                    showWebView.value = false
                    showSmsLogin.value = true
                }
            } else {
                Toast.makeText(context, apiResponse?.msg ?: "微信登录失败", Toast.LENGTH_SHORT).show()
            }
        } else {
            Toast.makeText(context, "微信登录失败: ${response.message()}", Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        // Covers network and parsing exceptions thrown by the suspend call.
        Toast.makeText(context, "微信登录失败: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}
