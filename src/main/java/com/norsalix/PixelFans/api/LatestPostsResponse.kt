package com.norsalix.PixelFans.api

// 响应数据
data class LatestPostsResponse(
    val code: String? = null,
    val msg: String? = null,
    val data: LatestPostsPageData? = null,
    val dateTime: String? = null
)
