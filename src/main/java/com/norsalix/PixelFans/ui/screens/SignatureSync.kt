/*
 * Pushes the four edited signatures to the server, then pulls the stored signatures and the QQ
 * number back into the shared Compose states while a blocking loader is shown. The pull runs only
 * after the update answers with code "200". Only a pulled body with code "200" and non-null data
 * overwrites the states. Any other outcome leaves the local edits, the backups and the dirty flag
 * unchanged.
 */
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
    // Set before the first request so that tap handlers reading this flag return early during the
    // sync. The finally block clears it on every path.
    warehouseBlockingLoading.value = true
    try {
        val updateResp = ApiClient.apiService.updateSignature(
            UpdateSignatureRequest(
                singleCharSign.value,
                doubleCharSign.value,
                englishSign.value,
                fourCharSign.value
            )
        )
        if (updateResp.isSuccessful && updateResp.body()?.code == "200") {
            val pullResp = ApiClient.apiService.getSignatureAndQQ()
            if (pullResp.isSuccessful) {
                pullResp.body()?.takeIf { it.code == "200" }?.data?.let { pulledData ->
                    singleCharSign.value = pulledData.singleSignature ?: ""
                    doubleCharSign.value = pulledData.pairSignature ?: ""
                    fourCharSign.value = pulledData.fourSignature ?: ""
                    englishSign.value = pulledData.enSignature ?: ""
                    qqSign.value = pulledData.qq ?: ""
                    // A missing or blank QQ marks the user as needing to bind one, which makes the
                    // download tap show the bind dialog instead of saving.
                    needBindQQ.value = pulledData.qq.isNullOrBlank()
                    // The backups are copied from the freshly pulled values, so after a successful
                    // sync the backups and the clean flag both match the server.
                    isSignatureDirty.value = false
                    backupSingleCharSign.value = singleCharSign.value
                    backupDoubleCharSign.value = doubleCharSign.value
                    backupFourCharSign.value = fourCharSign.value
                    backupEnglishSign.value = englishSign.value
                }
            }
        }
    } catch (_: Exception) {
        // An exception from either request shows this toast. A non-success response or a non-"200"
        // code ends silently.
        Toast.makeText(context, "网络异常，稍后重试", Toast.LENGTH_SHORT).show()
    } finally {
        warehouseBlockingLoading.value = false
    }
}
