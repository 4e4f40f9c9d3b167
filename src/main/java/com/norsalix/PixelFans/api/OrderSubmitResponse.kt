package com.norsalix.PixelFans.api

// 响应数据
data class OrderSubmitResponse(
    val code: String? = null,
    val msg: String? = null,
    val data: String? = null,
    val dateTime: String? = null
)
