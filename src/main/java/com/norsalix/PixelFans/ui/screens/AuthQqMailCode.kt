/*
 * Checks a six-digit code sent to a QQ mailbox. On success it reloads the user's signatures and QQ
 * binding from the server and resets the bind dialog state. Guards stop it from running before a
 * code was sent, while a request is in flight, or twice for the same code. It needs sendQqMailCode
 * to have set hasSentQqMailCode first, since the guard returns early otherwise.
 */
package com.norsalix.PixelFans.ui.screens

import android.content.Context
import android.widget.Toast
import com.norsalix.PixelFans.api.ApiClient
import com.norsalix.PixelFans.api.AuthQQMailCodeRequest
import kotlinx.coroutines.CancellationException

internal suspend fun authQqMailCode(
    context: Context,
    codeString: String,
    qqEmailLocal: androidx.compose.runtime.MutableState<String>,
    hasSentQqMailCode: androidx.compose.runtime.MutableState<Boolean>,
    isAuthing: androidx.compose.runtime.MutableState<Boolean>,
    lastAuthed: androidx.compose.runtime.MutableState<String>,
    warehouseBlockingLoading: androidx.compose.runtime.MutableState<Boolean>,
    singleCharSign: androidx.compose.runtime.MutableState<String>,
    doubleCharSign: androidx.compose.runtime.MutableState<String>,
    fourCharSign: androidx.compose.runtime.MutableState<String>,
    englishSign: androidx.compose.runtime.MutableState<String>,
    qqSign: androidx.compose.runtime.MutableState<String>,
    needBindQq: androidx.compose.runtime.MutableState<Boolean>,
    showBindQqDialog: androidx.compose.runtime.MutableState<Boolean>,
    isBindingStep: androidx.compose.runtime.MutableState<Boolean>,
    qqMailCodeDigits: androidx.compose.runtime.MutableState<List<String>>
) {
    val local = qqEmailLocal.value.trim()
    // Any failed guard returns before either flag is raised. For example, "12345" has five
    // characters, so no request is made.
    if (!hasSentQqMailCode.value || local.isEmpty() || codeString.length != 6 || isAuthing.value || codeString == lastAuthed.value) return
    isAuthing.value = true
    // Recorded before the request, so a rejected code is not resent until it changes. A request that
    // fails or is cancelled clears it again, so the same code can be retried.
    lastAuthed.value = codeString
    warehouseBlockingLoading.value = true
    try {
        val emailToAuth = "$local@qq.com"
        val resp = ApiClient.apiService.authQQMailCode(AuthQQMailCodeRequest(emailToAuth, codeString))
        // Success needs both an HTTP 2xx status and a body code of "200". Any other reply resets
        // nothing and keeps lastAuthed, so the form stays as it was.
        if (resp.isSuccessful && resp.body()?.code == "200") {
            try {
                // A failure in this follow-up fetch is swallowed, so a verified code still closes
                // the dialog without refreshed signatures.
                val infoResp = ApiClient.apiService.getSignatureAndQQ()
                if (infoResp.isSuccessful && infoResp.body()?.code == "200") {
                    infoResp.body()?.data?.let {
                        singleCharSign.value = it.singleSignature ?: ""
                        doubleCharSign.value = it.pairSignature ?: ""
                        fourCharSign.value = it.fourSignature ?: ""
                        englishSign.value = it.enSignature ?: ""
                        qqSign.value = it.qq ?: ""
                        // needBindQq becomes true when the server returns a null or blank qq.
                        needBindQq.value = it.qq.isNullOrBlank()
                    }
                }
            } catch (e: Exception) { }
            showBindQqDialog.value = false
            isBindingStep.value = false
            qqEmailLocal.value = ""
            hasSentQqMailCode.value = false
            // Refills the six digit boxes with empty strings, matching the six-character check
            // above.
            qqMailCodeDigits.value = List(6) { "" }
        }
    } catch (e: Exception) {
        lastAuthed.value = ""
        // A cancellation skips only the toast; every other exception shows it.
        if (e !is CancellationException) Toast.makeText(context, "网络异常，稍后重试", Toast.LENGTH_SHORT).show()
    } finally {
        // These run on every path after the guard, so the flags cannot stay raised after an
        // exception.
        isAuthing.value = false
        warehouseBlockingLoading.value = false
    }
}
