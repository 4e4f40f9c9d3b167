/*
 * Sends the chosen PSD and the four signature texts to the server for rendering, then saves the
 * returned image to the gallery. A shared loading flag is raised for the whole request and cleared
 * in finally on every path. A success toast appears only when the image is saved, and a failure
 * toast only when an exception is thrown.
 */
package com.norsalix.PixelFans.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.norsalix.PixelFans.api.ApiClient
import com.norsalix.PixelFans.api.ProcessPsdNames
import com.norsalix.PixelFans.api.ProcessPsdRequest
import kotlinx.coroutines.CoroutineScope

private suspend fun savePsdToGallery(
    qqDigits: String,
    psdFile: String,
    context: Context,
    fileName: String,
    warehouseBlockingLoading: MutableState<Boolean>,
    fourCharSign: MutableState<String>,
    englishSign: MutableState<String>,
    singleCharSign: MutableState<String>,
    doubleCharSign: MutableState<String>
) {
    warehouseBlockingLoading.value = true
    try {
        // Each signature state is read once here, so edits made while the request is in flight are
        // not sent.
        val resp = ApiClient.apiService.processPsd(
            ProcessPsdRequest(
                qqDigits,
                psdFile,
                ProcessPsdNames(
                    fourCharSign.value,
                    englishSign.value,
                    singleCharSign.value,
                    doubleCharSign.value
                ),
                ""
            )
        )
        // A non-2xx response, a null or empty body, or a false result from savePngToGallery ends
        // silently with no toast.
        if (resp.isSuccessful) {
            val bytes = resp.body()?.bytes()
            // Short-circuit order means savePngToGallery only runs with non-empty bytes.
            if (!(bytes == null || bytes.isEmpty()) && savePngToGallery(
                    context,
                    fileName,
                    bytes
                )
            ) {
                Toast.makeText(context, "保存成功", Toast.LENGTH_SHORT).show()
            }
        }
    } catch (_: Exception) {
        Toast.makeText(context, "保存失败", Toast.LENGTH_SHORT).show()
    } finally {
        warehouseBlockingLoading.value = false
    }
}

/** Renders and saves one work as a coroutine body, for `launch(block = SaveSignatureImageBlock(...))`. */
internal class SaveSignatureImageBlock(
    private val qqDigits: String,
    private val psdFile: String,
    private val context: Context,
    private val fileName: String,
    private val warehouseBlockingLoading: MutableState<Boolean>,
    private val fourCharSign: MutableState<String>,
    private val englishSign: MutableState<String>,
    private val singleCharSign: MutableState<String>,
    private val doubleCharSign: MutableState<String>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = savePsdToGallery(
        qqDigits, psdFile, context, fileName, warehouseBlockingLoading,
        fourCharSign, englishSign, singleCharSign, doubleCharSign
    )
}
