/*
 * Nullable response envelope whose data is one RecommendPageData page of product items.
 */
package com.norsalix.PixelFans.api

data class RecommendPageResponse(
    val code: String? = null,
    val msg: String? = null,
    val data: RecommendPageData? = null,
    val dateTime: String? = null
)
