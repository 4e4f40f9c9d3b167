/*
 * Ends the conversation refresh subscription when its Compose effect is disposed.
 */
package com.norsalix.PixelFans.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import com.norsalix.PixelFans.im.TencentImManager

internal class ConversationUiRefreshDisposable : DisposableEffectResult {
    override fun dispose() {
        // Passing null clears the registered callback.
        TencentImManager.setConversationUiRefreshCallback(null)
    }
}
