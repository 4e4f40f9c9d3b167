/*
 * Publishes a community post with its text and picked images. publishCommunityPost copies each
 * image into a cache file through buildCommunityPublishFileParts and sends one multipart request.
 * It then switches to the main dispatcher for every toast and state change. On success it clears
 * the saved draft, the text and the images, then calls onDismiss; failures go to
 * handlePublishResponse or showPublishError. The draft helpers share one preferences file that
 * holds only the text.
 */
package com.norsalix.PixelFans.ui.screens

import android.net.Uri
import android.webkit.MimeTypeMap
import android.widget.Toast
import com.norsalix.PixelFans.api.ApiClient
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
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
    // An unreadable image, an I/O error or a network error lands in the catch. The finally block
    // then deletes the temp files and clears the publishing flag either way.
    try {
        val fileParts = context.buildCommunityPublishFileParts(imageUrisState.value, tempFiles)
        val contentBody = text.toRequestBody("text/plain; charset=utf-8".toMediaTypeOrNull())

        // This call runs on the caller's dispatcher; only the result handling below moves to Main.
        val response = ApiClient.apiService.publishPost(contentBody, fileParts)
        withContext(Dispatchers.Main) {
            // A 2xx status alone is not enough: the body must also carry the string code "200". A
            // null body or any other code counts as failure.
            val success = response.isSuccessful && response.body()?.code == "200"
            if (success) {
                Toast.makeText(context, "发布成功", Toast.LENGTH_SHORT).show()
                // The draft is dropped only on success, so a failed post keeps its text for the
                // next try.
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
            runCatching { file.delete() }
        }
        withContext(Dispatchers.Main) {
            resetPublishing(publishingState)
        }
    }
}

private const val COMMUNITY_DRAFT_PREFS = "community_post_draft"
private const val COMMUNITY_DRAFT_TEXT = "text"

/** The post text kept from an unfinished edit. */
internal fun loadCommunityPostDraft(context: android.content.Context): String =
    context.getSharedPreferences(COMMUNITY_DRAFT_PREFS, android.content.Context.MODE_PRIVATE).getString(COMMUNITY_DRAFT_TEXT, "") ?: ""

internal fun saveCommunityPostDraft(context: android.content.Context, text: String) {
    context.getSharedPreferences(COMMUNITY_DRAFT_PREFS, android.content.Context.MODE_PRIVATE).edit().putString(COMMUNITY_DRAFT_TEXT, text).apply()
}

/** Drops the kept post text once the post is published. */
internal fun clearCommunityPostDraft(context: android.content.Context) {
    // clear() removes every key in this preferences file, not just the text key.
    context.getSharedPreferences(COMMUNITY_DRAFT_PREFS, android.content.Context.MODE_PRIVATE).edit().clear().apply()
}

/**
 * One multipart part "files" per picked image. Each image is first copied into a cache file, which
 * is added to [tempFiles] before it is written, so the caller can delete it whatever happens.
 */
internal fun android.content.Context.buildCommunityPublishFileParts(
    uris: List<Uri>,
    tempFiles: MutableList<File>
): List<MultipartBody.Part> = uris.map { uri ->
    val type = contentResolver.getType(uri) ?: "image/jpeg"
    // Unknown types fall back to image/jpeg and jpg. For example, image/png gives a file named
    // like post_<digits>.png.
    val ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(type) ?: "jpg"
    val file = File.createTempFile("post_", ".$ext", cacheDir)
    tempFiles.add(file)
    val input = contentResolver.openInputStream(uri) ?: throw IllegalStateException("无法读取图片")
    input.use { src -> file.outputStream().use { src.copyTo(it) } }
    // The part uses the cache file's generated name and the resolved type; the file is read when
    // the request body is written.
    MultipartBody.Part.createFormData("files", file.name, file.asRequestBody(type.toMediaTypeOrNull()))
}
