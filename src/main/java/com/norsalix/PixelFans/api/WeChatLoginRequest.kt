package com.norsalix.PixelFans.api

// 请求参数：微信授权码
data class WeChatLoginRequest(
    val code: String
)
