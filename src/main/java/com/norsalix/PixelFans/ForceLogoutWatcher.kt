package com.norsalix.PixelFans

import android.content.Context
import androidx.compose.runtime.MutableState
import com.norsalix.PixelFans.aliyun.AliyunOneKeyManager
import com.norsalix.PixelFans.utils.TokenManager
import kotlinx.coroutines.delay

// Polls every 500 ms for a forced logout and sends the user back to login.
internal suspend fun watchForceLogout(
    context: Context,
    showHome: MutableState<Boolean>,
    showWebView: MutableState<Boolean>,
    showSmsLogin: MutableState<Boolean>,
    smsLoginDefaultAgreed: MutableState<Boolean>
) {
    // Never returns on its own; it stops only when the calling coroutine is cancelled, which takes
    // effect at delay.
    while (true) {
        delay(500)
        if (TokenManager.consumeForceLogout(context)) {
            showHome.value = false
            showWebView.value = false
            showSmsLogin.value = false
            smsLoginDefaultAgreed.value = true

            // Without one-key login available, fall back to SMS login.
            val canUseOneKey = AliyunOneKeyManager.canUseOneKeyLogin(context)
            // When one-key login can be used, all screens stay hidden and the agreement flag stays
            // true.
            if (!canUseOneKey) {
                smsLoginDefaultAgreed.value = false
                showSmsLogin.value = true
            }
        }
    }
}
