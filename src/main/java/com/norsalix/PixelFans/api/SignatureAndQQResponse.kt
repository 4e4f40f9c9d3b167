/*
 * Wraps SignatureAndQQData with code, msg and dateTime; any field may be null.
 */
package com.norsalix.PixelFans.api

data class SignatureAndQQResponse(
    val code: String? = null,
    val msg: String? = null,
    val data: SignatureAndQQData? = null,
    val dateTime: String? = null
)
