/*
 * Wraps the carrier number-auth helper for one-key login: checking the device environment, warming
 * the auth page, fetching a carrier token and running the full login. Each call fetches the helper
 * with the application context rather than the caller's.
 */
package com.norsalix.PixelFans.aliyun

import android.app.Activity
import android.content.Context
import androidx.compose.runtime.mutableStateOf
import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import com.norsalix.PixelFans.oneClickLogin
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 本机号码一键登录：通过运营商 SDK 检测环境、取号，再由 [oneClickLogin] 换取业务 token。
 */
object AliyunOneKeyManager {

    /** 运营商取号结果；success 为 true 时 token 可用 */
    data class LoginTokenResult(val success: Boolean, val token: String?)

    private fun authHelper(context: Context) = PhoneNumberAuthHelper.getInstance(context.applicationContext)

    /** 当前设备能否使用一键登录（有 SIM 卡且可走运营商网络） */
    fun canUseOneKeyLogin(context: Context): Boolean = authHelper(context).checkEnvAvailable()

    /** 检测一键登录环境，可用时预取号，点击登录时即可直接拿到 token */
    fun checkStatusOnce(context: Context) {
        if (canUseOneKeyLogin(context)) authHelper(context).accelerateLoginPage()
    }

    /** 启动时预加载一键登录 */
    fun preloadLoginPage(activity: Activity) = checkStatusOnce(activity)

    /** 向运营商取一键登录 token；环境不可用或取号失败时 success 为 false */
    suspend fun requestLoginToken(context: Context): LoginTokenResult = withContext(Dispatchers.IO) {
        // An unavailable environment skips the carrier call and gives null, which, like an empty
        // token, yields success false.
        val token = if (canUseOneKeyLogin(context)) authHelper(context).getLoginToken() else null
        LoginTokenResult(success = !token.isNullOrEmpty(), token = token)
    }

    /** 一键登录，成功（已保存 token）返回 true；不可用或失败返回 false */
    suspend fun login(context: Context): Boolean {
        // oneClickLogin reports through state holders; only the login flag is read back, and the
        // tab and two Boolean states are throwaway.
        val loggedIn = mutableStateOf(false)
        oneClickLogin(context, loggedIn, mutableStateOf(1), mutableStateOf(false), mutableStateOf(false))
        return loggedIn.value
    }
}
