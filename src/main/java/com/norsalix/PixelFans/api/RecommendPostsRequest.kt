/*
 * Paging query defaulting to page 1 and a size of "10" held as text.
 */
package com.norsalix.PixelFans.api

data class RecommendPostsRequest(
    val pageNum: Int = 1,
    val size: String = "10"
)
