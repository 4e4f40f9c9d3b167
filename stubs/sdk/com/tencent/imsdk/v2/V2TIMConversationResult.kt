// Stand-in for the Tencent IM SDK (in memory, for this project); used by tests and the start command, not part of the app.
package com.tencent.imsdk.v2

/** One page of conversations; pass [nextSeq] to get the next page unless [isFinished]. */
class V2TIMConversationResult internal constructor(
    val conversationList: MutableList<V2TIMConversation>?,
    val nextSeq: Long,
    val isFinished: Boolean,
)
