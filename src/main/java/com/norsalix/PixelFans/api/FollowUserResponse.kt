/*
 * Holds four string fields, each nullable and defaulting to null.
 */
package com.norsalix.PixelFans.api

data class FollowUserResponse(
    val code: String? = null,
    val msg: String? = null,
    val data: String? = null,
    val dateTime: String? = null
)
