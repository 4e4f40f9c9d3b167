/*
 * Wraps the paged painting data with code, message and time strings, and every field defaults to
 * null.
 */
package com.norsalix.PixelFans.api

data class WarehousePaintingResponse(
    val code: String? = null,
    val msg: String? = null,
    val data: WarehousePaintingData? = null,
    val dateTime: String? = null
)
