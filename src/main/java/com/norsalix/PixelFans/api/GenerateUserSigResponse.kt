package com.norsalix.PixelFans.api

/**
 * Generate UserSig 响应
 */
data class GenerateUserSigResponse(
    val code: String? = null,
    val msg: String? = null,
    val data: String? = null,  // UserSig
    val dateTime: String? = null
)
