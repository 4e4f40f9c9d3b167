package com.norsalix.PixelFans.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveCommunityPostImage(
    context: Context,
    url: String,
    showSaveButton: MutableState<Boolean>,
) {
    // Only the download and the save run on IO. The toasts run back on the caller's dispatcher.
    val bytes = withContext(Dispatchers.IO) { downloadImageAsPngBytes(context, url) }
    if (bytes == null) {
        Toast.makeText(context, "图片加载失败", Toast.LENGTH_SHORT).show()
        return
    }
    val ok = withContext(Dispatchers.IO) {
        savePngToGallery(context, "像素稀饭_${System.currentTimeMillis()}.png", bytes)
    }
    Toast.makeText(context, if (ok) "已保存到相册" else "保存失败", Toast.LENGTH_SHORT).show()
    // The button stays visible after a failure so the user can retry.
    if (ok) showSaveButton.value = false
}
