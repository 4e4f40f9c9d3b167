package com.norsalix.PixelFans.api

/**
 * 推荐帖子响应
 */
data class RecommendPostsResponse(
    val code: String? = null,
    val msg: String? = null,
    val data: List<CommunityPostDto>? = null,
    val dateTime: String? = null
)
