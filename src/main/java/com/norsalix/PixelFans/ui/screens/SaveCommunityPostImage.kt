/*
 * Saves a post image to the device gallery. The suspend entry point first downloads the image
 * through Coil and re-encodes it as PNG, then inserts a MediaStore row and writes the bytes there;
 * both steps run on the IO dispatcher. Each toast is shown after its withContext call returns to
 * the caller's context, and the shared save-button state is hidden only after a successful write.
 */
package com.norsalix.PixelFans.ui.screens

import android.content.Context
import android.content.ContentValues
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.widget.Toast
import androidx.compose.runtime.MutableState
import coil.imageLoader
import coil.request.ImageRequest
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun saveCommunityPostImage(
    context: Context,
    url: String,
    showSaveButton: MutableState<Boolean>,
) {
    val bytes = withContext(Dispatchers.IO) { downloadImageAsPngBytes(context, url) }
    if (bytes == null) {
        Toast.makeText(context, "图片加载失败", Toast.LENGTH_SHORT).show()
        return
    }
    val ok = withContext(Dispatchers.IO) {
        // The millisecond timestamp makes each name distinct, for example 像素稀饭_123.png.
        savePngToGallery(context, "像素稀饭_${System.currentTimeMillis()}.png", bytes)
    }
    Toast.makeText(context, if (ok) "已保存到相册" else "保存失败", Toast.LENGTH_SHORT).show()
    if (ok) showSaveButton.value = false
}

/** Loads an image (through Coil, so a shown image comes from its cache) and encodes it as PNG. */
internal suspend fun downloadImageAsPngBytes(context: Context, url: String): ByteArray? {
    // Hardware bitmaps are turned off so the result is a software bitmap whose pixels compress can
    // read.
    val result = context.imageLoader.execute(ImageRequest.Builder(context).data(url).allowHardware(false).build())
    // Any result that is not a BitmapDrawable, including a failed load, yields null.
    val bitmap = (result.drawable as? BitmapDrawable)?.bitmap ?: return null
    return ByteArrayOutputStream().use { out ->
        if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) out.toByteArray() else null
    }
}

/** Writes PNG bytes into the device's pictures (MediaStore, Pictures/PixelFans); true when saved. */
internal fun savePngToGallery(context: Context, displayName: String, bytes: ByteArray): Boolean {
    val resolver = context.contentResolver
    val values = ContentValues().apply {
        put(MediaStore.Images.Media.DISPLAY_NAME, displayName)
        put(MediaStore.Images.Media.MIME_TYPE, "image/png")
        if (Build.VERSION.SDK_INT >= 29) {
            put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/PixelFans")
            // IS_PENDING 1 hides the new entry from other apps until it is cleared after the bytes
            // are written. Below API 29 neither this flag nor the relative path is set.
            put(MediaStore.Images.Media.IS_PENDING, 1)
        }
    }
    val uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) ?: return false
    return try {
        val out = resolver.openOutputStream(uri) ?: throw IllegalStateException("no output stream")
        out.use { it.write(bytes) }
        if (Build.VERSION.SDK_INT >= 29) {
            resolver.update(uri, ContentValues().apply { put(MediaStore.Images.Media.IS_PENDING, 0) }, null, null)
        }
        true
    } catch (e: Exception) {
        // Removing the inserted row keeps a failed write from leaving an empty or half-written
        // gallery entry.
        resolver.delete(uri, null, null)
        false
    }
}
