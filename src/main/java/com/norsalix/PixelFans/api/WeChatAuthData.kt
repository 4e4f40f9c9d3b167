package com.norsalix.PixelFans.api

/**
 * 响应中的 data 对象
 */
data class WeChatAuthData(
    val openId: String? = null,
    val wxToken: String? = null,
    val unionId: String? = null,
    val token: String? = null,
    val status: String? = null
)
