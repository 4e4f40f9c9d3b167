/*
 * Response envelope with code, message and timestamp, all nullable, carrying a list of tag
 * strings.
 */
package com.norsalix.PixelFans.api

data class ProductTagResponse(
    val code: String? = null,
    val msg: String? = null,
    val data: List<String>? = null,
    val dateTime: String? = null
)
