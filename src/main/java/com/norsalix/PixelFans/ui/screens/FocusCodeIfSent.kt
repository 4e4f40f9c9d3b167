/*
 * Moves focus to the code field, but only once a code has been sent.
 */
package com.norsalix.PixelFans.ui.screens

import androidx.compose.ui.focus.FocusRequester

internal fun focusCodeIfSent(
    codeFocusRequester: FocusRequester,
    hasSentQqMailCode: androidx.compose.runtime.MutableState<Boolean>
) {
    if (hasSentQqMailCode.value) codeFocusRequester.requestFocus()
}
