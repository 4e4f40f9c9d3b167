/*
 * JSON body that binds a QQ mailbox with its verification code.
 */
package com.norsalix.PixelFans.api

data class AuthQQMailCodeRequest(
    val qqMail: String,
    val code: String
)
