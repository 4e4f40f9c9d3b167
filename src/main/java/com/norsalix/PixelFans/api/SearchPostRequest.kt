package com.norsalix.PixelFans.api

/**
 * 搜索社区帖子
 */
data class SearchPostRequest(
    val pageNum: Int = 1,
    val size: String = "10",
    val content: String
)
