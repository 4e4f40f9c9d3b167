/*
 * Nullable code, message and timestamp envelope whose data payload is a single string.
 */
package com.norsalix.PixelFans.api

data class PublishPostResponse(
    val code: String? = null,
    val msg: String? = null,
    val data: String? = null,
    val dateTime: String? = null
)
