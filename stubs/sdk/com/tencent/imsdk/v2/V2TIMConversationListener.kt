// Stand-in for the Tencent IM SDK (in memory, for this project); used by tests and the start command, not part of the app.
package com.tencent.imsdk.v2

/** Called on the main thread for the user logged in on this device. */
open class V2TIMConversationListener {
    /**
     * The real SDK also reports sync start and failure.
     */
    open fun onSyncServerFinish() {}

    open fun onNewConversation(conversationList: MutableList<V2TIMConversation>?) {}

    open fun onConversationChanged(conversationList: MutableList<V2TIMConversation>?) {}
}
