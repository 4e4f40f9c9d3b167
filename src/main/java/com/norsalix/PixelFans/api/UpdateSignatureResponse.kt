/*
 * Its data is a plain nullable string rather than a nested object.
 */
package com.norsalix.PixelFans.api

data class UpdateSignatureResponse(
    val code: String? = null,
    val msg: String? = null,
    val data: String? = null,
    val dateTime: String? = null
)
