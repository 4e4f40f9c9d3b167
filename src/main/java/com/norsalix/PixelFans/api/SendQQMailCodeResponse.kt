/*
 * Reply to a QQ mail code request; every field defaults to null and data is untyped.
 */
package com.norsalix.PixelFans.api

data class SendQQMailCodeResponse(
    val code: String? = null,
    val msg: String? = null,
    val data: Any? = null,
    val dateTime: String? = null
)
