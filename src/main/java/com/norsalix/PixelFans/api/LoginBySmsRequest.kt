/*
 * Carries the phone number and SMS verification code for login; neither may be null.
 */
package com.norsalix.PixelFans.api

data class LoginBySmsRequest(
    val phone: String,  // 手机号
    val code: String    // 验证码
)
