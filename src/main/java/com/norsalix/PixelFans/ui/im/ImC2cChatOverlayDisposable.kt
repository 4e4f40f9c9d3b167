/*
 * Ties a peer-message listener to a Compose effect. The listener calls its callback only for new
 * messages from the chat's peer. Disposing the effect removes that same listener instance from the
 * SDK's message manager.
 */
package com.norsalix.PixelFans.ui.im

import androidx.compose.runtime.DisposableEffectResult
import com.tencent.imsdk.v2.V2TIMAdvancedMsgListener
import com.tencent.imsdk.v2.V2TIMManager
import com.tencent.imsdk.v2.V2TIMMessage

internal class ImC2cChatOverlayDisposable(
    private val listener: ImC2cChatOverlayListener,
) : DisposableEffectResult {
    override fun dispose() {
        V2TIMManager.getMessageManager().removeAdvancedMsgListener(listener)
    }
}

/** Calls [onPeerMessage] for each new message from the chat's peer. */
internal class ImC2cChatOverlayListener(
    private val peerUserId: String,
    private val onPeerMessage: () -> Unit,
) : V2TIMAdvancedMsgListener() {
    override fun onRecvNewMessage(msg: V2TIMMessage?) {
        // For a null message, userID is null and never matches the peer, so the message is
        // ignored.
        if (msg?.userID == peerUserId) onPeerMessage()
    }
}
