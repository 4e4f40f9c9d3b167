package com.norsalix.PixelFans.im

/**
 * 会话列表 UI 模型。
 */
data class ImConversationUiModel(
    val conversationId: String,
    val title: String,
    val faceUrl: String?,
    val lastMessageSummary: String,
    val timeLabel: String,
    val unreadCount: Int,
    val isPinnedPlaceholder: Boolean = false,
)
