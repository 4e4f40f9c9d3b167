// Stand-in for the Tencent IM SDK (in memory, for this project); used by tests and the start command, not part of the app.
package com.tencent.imsdk.v2

import java.util.concurrent.CopyOnWriteArrayList

/** C2C conversations of the user logged in on this device. */
class V2TIMConversationManager internal constructor() {

    internal val listeners = CopyOnWriteArrayList<V2TIMConversationListener>()

    fun addConversationListener(listener: V2TIMConversationListener?) {
        if (listener != null) listeners.addIfAbsent(listener)
    }

    /**
     * Pinned conversations first, then the newest last message first. [nextSeq] is the offset of
     * the page (0 for the first one); the result's nextSeq is the offset of the following page.
     */
    fun getConversationList(nextSeq: Long, count: Int, callback: V2TIMValueCallback<V2TIMConversationResult>?) {
        val me = V2TIMManager.getInstance().loginUser
        when {
            me == null -> StubImCloud.answer { callback?.onError(StubImCloud.ERR_SDK_NOT_LOGGED_IN, "not logged in") }
            nextSeq < 0 || count <= 0 ->
                StubImCloud.answer { callback?.onError(StubImCloud.ERR_INVALID_PARAMETERS, "bad nextSeq or count") }
            else -> {
                // Here nextSeq is a plain list offset; in the real SDK it is a cursor from the
                // server, so callers should only pass back the value they received.
                val page = StubImCloud.conversationPage(me, nextSeq, count)
                StubImCloud.answer { callback?.onSuccess(page) }
            }
        }
    }

    /**
     * Pins or unpins a "c2c_" conversation. Pinning creates the conversation if there is none yet.
     * Listeners get onConversationChanged when the flag actually changes.
     */
    fun pinConversation(conversationID: String?, isPinned: Boolean, callback: V2TIMCallback?) {
        val me = V2TIMManager.getInstance().loginUser
        val peer = conversationID?.takeIf { it.startsWith("c2c_") }?.removePrefix("c2c_")?.takeIf { it.isNotBlank() }
        when {
            me == null -> StubImCloud.answer { callback?.onError(StubImCloud.ERR_SDK_NOT_LOGGED_IN, "not logged in") }
            peer == null ->
                StubImCloud.answer { callback?.onError(StubImCloud.ERR_INVALID_PARAMETERS, "not a c2c conversation") }
            else -> {
                val changed = StubImCloud.pin(me, peer, isPinned)
                StubImCloud.answer { callback?.onSuccess() }
                if (changed != null) StubImCloud.notifyConversation(changed, isNew = false)
            }
        }
    }
}
