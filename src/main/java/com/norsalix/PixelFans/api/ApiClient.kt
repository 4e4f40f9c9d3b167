/*
 * Builds the app's single Retrofit service on an OkHttp client whose interceptors run in this
 * order: rewrite the URL through ApiConfig.localize, add the Yc-Token header, check the reply for
 * code 1000, then log. Until init supplies a Context, requests go out without the token and the
 * code 1000 check is skipped. A code 1000 reply clears the stored token, flags a forced logout and
 * logs out of Tencent IM, and the response is still returned unchanged.
 */
package com.norsalix.PixelFans.api

import android.content.Context
import com.norsalix.PixelFans.BuildConfig
import com.norsalix.PixelFans.config.ApiConfig
import com.norsalix.PixelFans.im.TencentImManager
import com.norsalix.PixelFans.utils.TokenManager
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONObject
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiClient {

    /**
     * Read on every request rather than captured when the interceptors are built, so calling init
     * after the object is first used still takes effect.
     */
    private var context: Context? = null

    /**
     * 初始化上下文
     */
    fun init(context: Context) {
        // Holding the application context avoids keeping an Activity alive for the life of the
        // process.
        this.context = context.applicationContext
    }

    /**
     * 判断是否为登录相关接口（不需要携带 token）
     */
    private fun isLoginEndpoint(url: String): Boolean {
        return url.contains("/login/sendSms") || 
               url.contains("/login/loginBySms") ||
               url.contains("/api/login") ||
               url.contains("/login/wxAuthLogin") ||
               url.contains("/login/oneClickLogin")
    }

    /**
     * Token 拦截器：除了发送验证码和登录外，其他接口都添加 Yc-Token 头
     */
    private val tokenInterceptor = Interceptor { chain ->
        val originalRequest = chain.request()
        val url = originalRequest.url.toString()

        // 判断是否为登录相关接口
        val isLoginEndpoint = isLoginEndpoint(url)

        val newRequest = if (!isLoginEndpoint) {
            // 非登录接口，添加 token
            val token = context?.let { TokenManager.getToken(it) }
            // With no stored token the request passes through as it is instead of sending an empty
            // header.
            if (token != null) {
                originalRequest.newBuilder()
                    .header("Yc-Token", token)
                    .build()
            } else {
                originalRequest
            }
        } else {
            // 登录接口，不添加 token
            originalRequest
        }

        chain.proceed(newRequest)
    }

    /**
     * 响应拦截器：检测 code==1000 时清除 token
     */
    private val responseInterceptor = Interceptor { chain ->
        val response = chain.proceed(chain.request())
        if (response.body != null && context != null) {
            try {
                // peekBody copies the body without consuming it, so Retrofit's Gson converter can
                // still read the same bytes.
                val bodyString = response.peekBody(Long.MAX_VALUE).string()
                if (bodyString.isNotEmpty()) {
                    // A body that is not a JSON object, such as an array or an HTML error page,
                    // throws here and is ignored.
                    val json = JSONObject(bodyString)
                    if (json.has("code")) {
                        val codeVal = json.get("code")
                        // 1000, 1000.0 and even 1000.9 match, because toInt truncates; only the
                        // exact string "1000" matches, so "1000.0" does not.
                        val code1000 = when (codeVal) {
                            is Number -> codeVal.toInt() == 1000
                            is String -> codeVal == "1000"
                            else -> false
                        }
                        if (code1000) {
                            context?.let { c ->
                                TokenManager.clearToken(c)
                                TokenManager.markForceLogout(c)
                                TencentImManager.logoutIfLoggedIn()
                            }
                        }
                    }
                }
            } catch (_: Exception) {
                // 读取或解析失败则忽略
            }
        }
        response
    }

    /**
     * 日志拦截器：仅调试包记录请求与响应内容，发布包不记录（其中有手机号、验证码和 token）
     */
    private val loggingInterceptor = HttpLoggingInterceptor().apply {
        level = if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
        // Log output shows a placeholder instead of the token value, while the real header is
        // still sent.
        redactHeader("Yc-Token")
    }

    /**
     * OkHttpClient
     */
    private val okHttpClient = OkHttpClient.Builder()
        .addInterceptor { chain -> chain.proceed(chain.request().newBuilder().url(ApiConfig.localize(chain.request().url.toString())).build()) }
        .addInterceptor(tokenInterceptor)
        .addInterceptor(responseInterceptor)
        .addInterceptor(loggingInterceptor)
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .build()

    /**
     * Retrofit 实例
     */
    private val retrofit: Retrofit = Retrofit.Builder()
        .baseUrl(ApiConfig.BASE_URL)
        .client(okHttpClient)
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    /**
     * ApiService 实例
     */
    val apiService: ApiService = retrofit.create(ApiService::class.java)
}
