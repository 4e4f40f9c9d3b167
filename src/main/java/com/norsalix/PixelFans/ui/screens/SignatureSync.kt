package com.norsalix.PixelFans.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.norsalix.PixelFans.api.ApiClient
import com.norsalix.PixelFans.api.UpdateSignatureRequest

/**
 * 上传签名到服务端并拉取最新签名与绑定 QQ。
 */
internal suspend fun syncSignatures(
    context: Context,
    warehouseBlockingLoading: MutableState<Boolean>,
    singleCharSign: MutableState<String>,
    doubleCharSign: MutableState<String>,
    englishSign: MutableState<String>,
    fourCharSign: MutableState<String>,
    qqSign: MutableState<String>,
    needBindQQ: MutableState<Boolean>,
    isSignatureDirty: MutableState<Boolean>,
    backupSingleCharSign: MutableState<String>,
    backupDoubleCharSign: MutableState<String>,
    backupFourCharSign: MutableState<String>,
    backupEnglishSign: MutableState<String>
) {
    // Set before the request and cleared in finally, so download taps stay blocked until the sync
    // ends, even after an exception.
    setWarehouseBlockingLoading(warehouseBlockingLoading, true)
    try {
        val updateResp = ApiClient.apiService.updateSignature(
            UpdateSignatureRequest(
                getSingleCharSign(singleCharSign),
                getDoubleCharSign(doubleCharSign),
                getEnglishSign(englishSign),
                getFourCharSign(fourCharSign)
            )
        )
        // The pull runs only if the upload passes both the HTTP check and body code "200";
        // otherwise local edits and the dirty flag are left as they are.
        if (updateResp.isSuccessful && updateResp.body()?.code == "200") {
            val pullResp = ApiClient.apiService.getSignatureAndQQ()
            if (pullResp.isSuccessful) {
                pullResp.body()?.takeIf { it.code == "200" }?.data?.let { pulledData ->
                    setSingleCharSign(singleCharSign, pulledData.singleSignature ?: "")
                    setDoubleCharSign(doubleCharSign, pulledData.pairSignature ?: "")
                    setFourCharSign(fourCharSign, pulledData.fourSignature ?: "")
                    setEnglishSign(englishSign, pulledData.enSignature ?: "")
                    setQqSign(qqSign, pulledData.qq ?: "")
                    // Missing fields become empty strings; an empty QQ marks the account as
                    // needing a bind.
                    setNeedBindQQ(needBindQQ, pulledData.qq.isNullOrBlank())
                    setIsSignatureDirty(isSignatureDirty, false)
                    // Backups copy the freshly pulled values, so they match the server after a
                    // successful sync.
                    setBackupSingleCharSign(backupSingleCharSign, getSingleCharSign(singleCharSign))
                    setBackupDoubleCharSign(backupDoubleCharSign, getDoubleCharSign(doubleCharSign))
                    setBackupFourCharSign(backupFourCharSign, getFourCharSign(fourCharSign))
                    setBackupEnglishSign(backupEnglishSign, getEnglishSign(englishSign))
                }
            }
        }
    } catch (_: Exception) {
        Toast.makeText(context, "网络异常，稍后重试", Toast.LENGTH_SHORT).show()
    } finally {
        setWarehouseBlockingLoading(warehouseBlockingLoading, false)
    }
}

internal fun getWarehouseBlockingLoading(state: MutableState<Boolean>): Boolean = state.value

private fun setWarehouseBlockingLoading(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun setNeedBindQQ(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun getQqSign(state: MutableState<String>): String = state.value

private fun setQqSign(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setIsSignatureDirty(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun getSingleCharSign(state: MutableState<String>): String = state.value

private fun setSingleCharSign(state: MutableState<String>, value: String) {
    state.value = value
}

private fun getDoubleCharSign(state: MutableState<String>): String = state.value

private fun setDoubleCharSign(state: MutableState<String>, value: String) {
    state.value = value
}

private fun getEnglishSign(state: MutableState<String>): String = state.value

private fun setEnglishSign(state: MutableState<String>, value: String) {
    state.value = value
}

private fun getFourCharSign(state: MutableState<String>): String = state.value

private fun setFourCharSign(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setBackupSingleCharSign(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setBackupDoubleCharSign(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setBackupFourCharSign(state: MutableState<String>, value: String) {
    state.value = value
}

private fun setBackupEnglishSign(state: MutableState<String>, value: String) {
    state.value = value
}
