/*
 * Response envelope with code, message, timestamp and banner items; all may be null.
 */
package com.norsalix.PixelFans.api

data class BannerResponse(
    val code: String? = null,
    val msg: String? = null,
    val data: List<BannerItem>? = null,
    val dateTime: String? = null
)
