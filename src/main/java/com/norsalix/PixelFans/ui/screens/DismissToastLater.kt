/*
 * Waits 1700 ms, then cancels the toast; if the calling coroutine is cancelled first, delay throws
 * and the cancel never runs.
 */
package com.norsalix.PixelFans.ui.screens

import android.widget.Toast
import kotlinx.coroutines.delay

internal suspend fun dismissToastLater(toast: Toast) {
    delay(1700)
    toast.cancel()
}
