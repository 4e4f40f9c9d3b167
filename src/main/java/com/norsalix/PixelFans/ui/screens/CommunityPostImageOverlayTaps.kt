/*
 * Handles taps on the overlay. A long press shows the save button. A plain tap hides that button
 * if it is showing, and otherwise dismisses the overlay.
 */
package com.norsalix.PixelFans.ui.screens

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputScope

internal suspend fun PointerInputScope.detectOverlayTaps(
    showSaveButton: MutableState<Boolean>,
    onDismiss: () -> Unit
) {
    detectTapGestures(
        onLongPress = { showSaveButton.value = true },
        onTap = {
            if (showSaveButton.value) {
                showSaveButton.value = false
            } else {
                onDismiss()
            }
        }
    )
}
