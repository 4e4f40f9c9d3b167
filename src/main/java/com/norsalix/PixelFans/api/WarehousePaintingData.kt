/*
 * Holds one page of artist groups with the total, page number and page size, all nullable.
 */
package com.norsalix.PixelFans.api

data class WarehousePaintingData(
    val total: Int? = null,
    val list: List<WarehousePaintingArtistGroup>? = null,
    val pageNum: Int? = null,
    val pageSize: Int? = null
)
