/*
 * Carries a verification reply as four nullable strings, each defaulting to null.
 */
package com.norsalix.PixelFans.api

data class VerifyUserResponse(
    val code: String? = null,
    val msg: String? = null,
    val data: String? = null,
    val dateTime: String? = null
)
