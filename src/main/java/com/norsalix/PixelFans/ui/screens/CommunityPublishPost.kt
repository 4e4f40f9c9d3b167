package com.norsalix.PixelFans.ui.screens

import android.net.Uri
import android.widget.Toast
import com.norsalix.PixelFans.api.ApiClient
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.RequestBody.Companion.toRequestBody

suspend fun publishCommunityPost(
    context: android.content.Context,
    text: String,
    imageUrisState: androidx.compose.runtime.MutableState<List<Uri>>,
    onDismiss: () -> Unit,
    postBodyState: androidx.compose.runtime.MutableState<String>,
    publishingState: androidx.compose.runtime.MutableState<Boolean>
) {
    // Temporary files created for the upload; deleted once the request is over
    val tempFiles = arrayListOf<File>()
    try {
        // The list is filled through this call so the finally block can delete whatever was
        // recorded, even if a later step throws.
        val fileParts = context.buildCommunityPublishFileParts(imageUrisState.value, tempFiles)
        val contentBody = text.toRequestBody("text/plain; charset=utf-8".toMediaTypeOrNull())

        val response = ApiClient.apiService.publishPost(contentBody, fileParts)
        withContext(Dispatchers.Main) {
            // A 2xx status alone is not success; the body's code must also be "200".
            val success = response.isSuccessful && response.body()?.code == "200"
            if (success) {
                Toast.makeText(context, "发布成功", Toast.LENGTH_SHORT).show()
                clearCommunityPostDraft(context)
                postBodyState.value = ""
                imageUrisState.value = emptyList()
                onDismiss()
            } else {
                handlePublishResponse(response = response, context = context)
            }
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            showPublishError(context = context, e = e)
        }
    } finally {
        for (file in tempFiles) {
            // runCatching stops one failed delete from skipping the remaining files or the
            // publishing reset below.
            runCatching { file.delete() }
        }
        // Runs on every path, so publishing is cleared after success, a rejected post or an
        // exception.
        withContext(Dispatchers.Main) {
            resetPublishing(publishingState)
        }
    }
}
