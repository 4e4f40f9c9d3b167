/*
 * SMS request body carrying a phone number, with scene defaulting to "1".
 */
package com.norsalix.PixelFans.api

data class SendSmsRequest(
    val phone: String,
    val scene: String = "1"
)
