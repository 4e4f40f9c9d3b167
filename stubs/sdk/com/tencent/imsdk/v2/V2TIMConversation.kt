// Stand-in for the Tencent IM SDK (in memory, for this project); used by tests and the start command, not part of the app.
package com.tencent.imsdk.v2

/** Snapshot of one C2C conversation of the logged-in user; [groupID] is always null here. */
class V2TIMConversation internal constructor(
    val conversationID: String,
    val userID: String?,
    val showName: String?,
    val lastMessage: V2TIMMessage?,
    val unreadCount: Int,
) {
    val groupID: String? = null
    /**
     * Always null here; the real SDK gives the peer's avatar.
     */
    val faceUrl: String? = null
}
