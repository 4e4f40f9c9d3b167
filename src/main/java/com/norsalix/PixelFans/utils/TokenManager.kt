/*
 * Stores one login token string and a one-shot force-logout flag in a single private
 * SharedPreferences file, which every method reopens through getSharedPreferences. hasToken only
 * checks that getToken returns non-null, so any saved string, even an empty one, counts as logged
 * in. markForceLogout sets the flag, and consumeForceLogout reads it and resets it, so only the
 * first consume after a mark returns true. All writes use apply(), which queues the disk write,
 * while reads in the same process see the new value at once.
 */
package com.norsalix.PixelFans.utils

import android.content.Context
import android.content.SharedPreferences

/**
 * SharedPreferences 令牌存储
 */
object TokenManager {

    private const val PREFS_NAME = "pixel_fans_prefs"
    private const val KEY_TOKEN = "yc_token"

    private fun getSharedPreferences(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /** 保存 token */
    fun saveToken(context: Context, token: String) {
        getSharedPreferences(context).edit().putString(KEY_TOKEN, token).apply()
    }

    /** 获取 token */
    fun getToken(context: Context): String? =
        getSharedPreferences(context).getString(KEY_TOKEN, null)

    /** 删除 token */
    fun clearToken(context: Context) {
        getSharedPreferences(context).edit().remove(KEY_TOKEN).apply()
    }

    /** 判断是否已登录 */
    fun hasToken(context: Context): Boolean =
        getToken(context) != null

    private const val KEY_FORCE_LOGOUT = "force_logout_by_code_1000"

    /**
     * 标记需要强制登出。
     */
    fun markForceLogout(context: Context) {
        getSharedPreferences(context).edit()
            .putBoolean(KEY_FORCE_LOGOUT, true).apply()
    }

    /**
     * 消费并清除"强制登出"标记，返回其值。
     */
    fun consumeForceLogout(context: Context): Boolean {
        val prefs = getSharedPreferences(context)
        val value = prefs.getBoolean(KEY_FORCE_LOGOUT, false)
        if (value) {
            // The reset is written only when the flag was true, so a read with no pending mark
            // writes nothing.
            prefs.edit().putBoolean(KEY_FORCE_LOGOUT, false).apply()
        }
        return value
    }
}
