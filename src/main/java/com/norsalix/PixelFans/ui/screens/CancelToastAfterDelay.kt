/*
 * Waits 1700 ms, then cancels the toast; cancelling the coroutine first skips it.
 */
package com.norsalix.PixelFans.ui.screens

import android.widget.Toast
import kotlinx.coroutines.delay

internal suspend fun cancelToastAfterDelay(toast: Toast) {
    delay(1700)
    toast.cancel()
}
