/*
 * Reply to SMS login: every field is nullable and defaults to null.
 */
package com.norsalix.PixelFans.api

data class LoginBySmsResponse(
    val code: String? = null,
    val msg: String? = null,
    val data: String? = null,
    val dateTime: String? = null
)
