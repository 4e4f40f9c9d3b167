// Stand-in for the Tencent IM SDK (in memory, for this project); used by tests and the start command, not part of the app.
package com.tencent.imsdk.v2

/**
 * One user's view of a C2C message: [isSelf] is true for the sender, and [userID] is the other
 * party (the receiver on the sender's side, the sender on the receiver's side).
 */
class V2TIMMessage internal constructor(
    msgID: String?,
    elemType: Int,
    textElem: V2TIMTextElem?,
) {
    var msgID: String? = msgID
        internal set
    var elemType: Int = elemType
        internal set
    var textElem: V2TIMTextElem? = textElem
        internal set

    /** Seconds since the epoch. */
    var timestamp: Long = System.currentTimeMillis() / 1000
        internal set

    /** Position in the conversation with [userID], starting at 1; 0 until sent. */
    var seq: Long = 0
        internal set
    var isSelf: Boolean = true
        internal set
    var userID: String? = null
        internal set

    companion object {
        /**
         * The real SDK also has V2TIM_ELEM_TYPE_CUSTOM (2), which is left out here; only text
         * messages can be created.
         */
        const val V2TIM_ELEM_TYPE_TEXT = 1
        const val V2TIM_ELEM_TYPE_IMAGE = 3
        const val V2TIM_ELEM_TYPE_SOUND = 4
        const val V2TIM_ELEM_TYPE_VIDEO = 5
        const val V2TIM_ELEM_TYPE_FILE = 6
        const val V2TIM_ELEM_TYPE_LOCATION = 7
        const val V2TIM_ELEM_TYPE_FACE = 8
        const val V2TIM_ELEM_TYPE_GROUP_TIPS = 9
        const val V2TIM_ELEM_TYPE_MERGER = 10
    }
}
