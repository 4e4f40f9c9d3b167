package com.norsalix.PixelFans.api

/**
 * 微信登录响应
 */
data class WeChatLoginResponse(
    val code: String? = null,
    val msg: String? = null,
    val data: WeChatAuthData? = null,
    val dateTime: String? = null
)
