/*
 * Product search request body; only the search content lacks a default.
 */
package com.norsalix.PixelFans.api

data class SearchDirectProductRequest(
    val size: String = "10",
    val buyType: String = "1",
    val content: String,
    val type: String = "1",
    val pageNum: Int = 1
)
