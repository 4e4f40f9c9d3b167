// Stand-in for the Tencent IM SDK (in memory, for this project); used by tests and the start command, not part of the app.
package com.tencent.imsdk.v2

/** Called on the main thread when the user logged in on this device receives a message. */
open class V2TIMAdvancedMsgListener {
    /**
     * The real listener has more callbacks, such as revokes.
     */
    open fun onRecvNewMessage(msg: V2TIMMessage?) {}
}
