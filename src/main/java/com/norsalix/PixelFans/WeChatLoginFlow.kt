/*
 * Exchanges a WeChat authorization code for a login with the server. An HTTP success with code
 * "200" branches on the data's status: "true" saves the token and opens home on tab 1, while
 * anything else stores the returned data in pendingWeChatAuth and opens SMS login. Other responses
 * and exceptions only show a toast.
 */
package com.norsalix.PixelFans

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.norsalix.PixelFans.api.ApiClient
import com.norsalix.PixelFans.api.WeChatAuthData
import com.norsalix.PixelFans.api.WeChatLoginRequest
import com.norsalix.PixelFans.utils.TokenManager

internal suspend fun weChatLogin(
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
            if (response.body()?.code == "200") {
                // Any status other than the exact string "true", including a null data or status,
                // goes to the SMS branch.
                if (response.body()?.data?.status == "true") {
                    // A null token is skipped, yet the home screen still opens.
                    response.body()?.data?.token?.let { TokenManager.saveToken(context, it) }
                    Toast.makeText(context, "登录成功", Toast.LENGTH_SHORT).show()
                    showHome.value = true
                    homeSelectedTab.value = 1
                    showSmsLogin.value = false
                    showWebView.value = false
                } else {
                    // Account not yet bound: keep the auth data and continue with SMS login.
                    pendingWeChatAuth.value = response.body()?.data
                    showHome.value = false
                    showWebView.value = false
                    showSmsLogin.value = true
                }
            } else {
                Toast.makeText(context, response.body()?.msg ?: "微信登录失败", Toast.LENGTH_SHORT).show()
            }
        } else {
            Toast.makeText(context, "微信登录失败: ${response.message()}", Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        Toast.makeText(context, "微信登录失败: ${e.message}", Toast.LENGTH_SHORT).show()
    }
}
