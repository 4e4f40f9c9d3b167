/*
 * SMS reply with an Int code and a message field, unlike the String code and msg of other replies.
 */
package com.norsalix.PixelFans.api

data class SendSmsResponse(
    val code: Int? = null,
    val message: String? = null,
    val data: Any? = null
)
