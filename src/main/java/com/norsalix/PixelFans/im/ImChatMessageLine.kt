package com.norsalix.PixelFans.im

/** 聊天页一行文本 */
data class ImChatMessageLine(
    val msgId: String,
    val isSelf: Boolean,
    val text: String,
    val timestampSec: Long,
)
