/*
 * Page query defaulting to page 1, size "10" held as text, type 2 and buyType 1; tag must be
 * given.
 */
package com.norsalix.PixelFans.api

data class RecommendPageRequest(
    val pageNum: Int = 1,
    val size: String = "10",
    val type: Int = 2,
    val tag: String,
    val buyType: Int = 1
)
