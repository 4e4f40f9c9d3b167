/*
 * One page of product items with total count, page number and page size, each nullable.
 */
package com.norsalix.PixelFans.api

data class RecommendPageData(
    val total: Int? = null,
    val list: List<DirectProductItem>? = null,
    val pageNum: Int? = null,
    val pageSize: Int? = null
)
