package com.norsalix.PixelFans.api

// 请求参数
data class OneClickLoginRequest(
    val accessToken: String  // 一键登录Token
)
