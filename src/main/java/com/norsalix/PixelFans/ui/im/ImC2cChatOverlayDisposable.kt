package com.norsalix.PixelFans.ui.im

import androidx.compose.runtime.DisposableEffectResult
import com.tencent.imsdk.v2.V2TIMManager

internal class ImC2cChatOverlayDisposable(
    private val listener: ImC2cChatOverlayListener,
) : DisposableEffectResult {
    /**
     * Unregisters the listener when the effect leaves composition, so it stops getting messages.
     */
    override fun dispose() {
        V2TIMManager.getMessageManager().removeAdvancedMsgListener(listener)
    }
}
