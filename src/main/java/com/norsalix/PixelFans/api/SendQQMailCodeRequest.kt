package com.norsalix.PixelFans.api

// ==================== 获取QQ邮箱验证码 ====================

data class SendQQMailCodeRequest(
    val qqMail: String
)
