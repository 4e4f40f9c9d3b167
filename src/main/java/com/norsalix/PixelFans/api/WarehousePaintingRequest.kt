/*
 * Requests page 1 by default, with size "10" and type "2" sent as strings.
 */
package com.norsalix.PixelFans.api

data class WarehousePaintingRequest(
    val pageNum: Int = 1,
    val size: String = "10",
    val type: String = "2"
)
