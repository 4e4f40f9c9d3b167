/*
 * Closed set of IM login states, so a when over them needs no else branch; only Failed carries a
 * message.
 */
package com.norsalix.PixelFans.im

sealed class ImLoginState {
    data object NotConfigured : ImLoginState()
    data object SkippedNoAppToken : ImLoginState()
    data object Success : ImLoginState()
    data class Failed(val message: String) : ImLoginState()
}
