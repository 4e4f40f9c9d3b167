// Stand-in for the Tencent IM SDK (in memory, for this project); used by tests and the start command, not part of the app.
package com.tencent.imsdk.v2

import java.util.concurrent.CopyOnWriteArrayList

/** C2C text messages of the user logged in on this device; groups are not supported. */
class V2TIMMessageManager internal constructor() {

    internal val listeners = CopyOnWriteArrayList<V2TIMAdvancedMsgListener>()

    fun addAdvancedMsgListener(listener: V2TIMAdvancedMsgListener?) {
        if (listener != null) listeners.addIfAbsent(listener)
    }

    fun removeAdvancedMsgListener(listener: V2TIMAdvancedMsgListener?) {
        listeners.remove(listener)
    }

    /** Returns null only for null text. The message gets its ID now and its seq when sent. */
    fun createTextMessage(text: String?): V2TIMMessage? {
        if (text == null) return null
        return V2TIMMessage(StubImCloud.newMsgId(), V2TIMMessage.V2TIM_ELEM_TYPE_TEXT, V2TIMTextElem(text))
    }

    /**
     * Sends [message] from the logged-in user to [receiver] through [StubImCloud]. On success the
     * same object comes back with its timestamp and seq set. Priority and offline push are ignored;
     * [onlineUserOnly] messages are only delivered, never stored.
     */
    fun sendMessage(
        message: V2TIMMessage?,
        receiver: String?,
        groupID: String?,
        priority: Int,
        onlineUserOnly: Boolean,
        offlinePushInfo: Any?,
        callback: V2TIMSendCallback<V2TIMMessage>?,
    ): String? {
        val me = V2TIMManager.getInstance().loginUser
        val error = when {
            me == null -> StubImCloud.ERR_SDK_NOT_LOGGED_IN to "not logged in"
            message == null -> StubImCloud.ERR_INVALID_PARAMETERS to "message is null"
            !groupID.isNullOrEmpty() -> StubImCloud.ERR_INVALID_PARAMETERS to "group messages are not supported"
            receiver.isNullOrBlank() -> StubImCloud.ERR_INVALID_PARAMETERS to "receiver is empty"
            message.seq != 0L -> StubImCloud.ERR_INVALID_PARAMETERS to "message was already sent"
            else -> null
        }
        if (error != null) {
            StubImCloud.answer { callback?.onError(error.first, error.second) }
            return null
        }
        // The message is stored at once, so a history query made right after this call already
        // returns it, with no server round trip as in the real SDK.
        StubImCloud.storeAndDeliver(me!!, receiver!!, message!!, storeInHistory = !onlineUserOnly)
        StubImCloud.answer { callback?.onSuccess(message) }
        return message.msgID
    }

    /** The last [count] messages with [userID] before [lastMsg] (all when null), newest first. */
    fun getC2CHistoryMessageList(
        userID: String?,
        count: Int,
        lastMsg: V2TIMMessage?,
        callback: V2TIMValueCallback<MutableList<V2TIMMessage>>?,
    ) {
        val me = V2TIMManager.getInstance().loginUser
        when {
            me == null -> StubImCloud.answer { callback?.onError(StubImCloud.ERR_SDK_NOT_LOGGED_IN, "not logged in") }
            userID.isNullOrBlank() || count <= 0 ->
                StubImCloud.answer { callback?.onError(StubImCloud.ERR_INVALID_PARAMETERS, "bad userID or count") }
            else -> {
                val list = StubImCloud.history(me, userID, count, lastMsg?.seq?.takeIf { it > 0 })
                StubImCloud.answer { callback?.onSuccess(list) }
            }
        }
    }

    /** Zeroes the unread count; conversation listeners hear of it only if it was not zero. */
    fun markC2CMessageAsRead(userID: String?, callback: V2TIMCallback?) {
        val me = V2TIMManager.getInstance().loginUser
        when {
            me == null -> StubImCloud.answer { callback?.onError(StubImCloud.ERR_SDK_NOT_LOGGED_IN, "not logged in") }
            userID.isNullOrBlank() ->
                StubImCloud.answer { callback?.onError(StubImCloud.ERR_INVALID_PARAMETERS, "userID is empty") }
            else -> {
                val changed = StubImCloud.markRead(me, userID)
                StubImCloud.answer { callback?.onSuccess() }
                if (changed != null) StubImCloud.notifyConversation(changed, isNew = false)
            }
        }
    }
}
