package com.norsalix.PixelFans.api

/**
 * 最新动态分页数据
 */
data class LatestPostsPageData(
    val total: Int? = null,
    val list: List<CommunityPostDto>? = null,
    val pageNum: Int? = null,
    val pageSize: Int? = null
)
