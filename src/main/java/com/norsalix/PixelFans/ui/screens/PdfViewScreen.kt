/*
 * Displays a PDF one page at a time. The file is downloaded into the cache on an IO thread, then
 * each page index is rendered to a bitmap on demand. The bottom bar moves the index within the
 * page count that the renderer reports. All state is remembered with url as its key, so a new url
 * starts again from page 0 with no file. A download or render failure sets a flag that replaces
 * the page with an error text.
 */
package com.norsalix.PixelFans.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norsalix.PixelFans.config.ApiConfig
import java.io.File
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 协议 PDF 查看：下载后逐页显示，上一页 / 下一页翻页，返回关闭。 */
@Composable
fun PdfViewScreen(url: String, title: String, onClose: () -> Unit) {
    BackHandler(onBack = onClose)
    val context = LocalContext.current
    var file by remember(url) { mutableStateOf<File?>(null) }
    var failed by remember(url) { mutableStateOf(false) }
    var pageCount by remember(url) { mutableIntStateOf(0) }
    var pageIndex by remember(url) { mutableIntStateOf(0) }
    var pageBitmap by remember(url) { mutableStateOf<Bitmap?>(null) }

    // failed is set here from the download result alone. The render effect below can only raise
    // it, so once set it stays for this url.
    LaunchedEffect(url) {
        file = withContext(Dispatchers.IO) { downloadPdf(context, url) }
        failed = file == null
    }
    // Reruns on every page change and returns early until the download has produced a file. An
    // index the renderer rejects throws, and runCatching turns that into the failure text.
    // pageBitmap is not cleared first, so the previous page stays visible until the new one is
    // ready.
    LaunchedEffect(file, pageIndex) {
        val pdf = file ?: return@LaunchedEffect
        val rendered = withContext(Dispatchers.IO) { runCatching { renderPdfPage(pdf, pageIndex) }.getOrNull() }
        if (rendered == null) {
            failed = true
        } else {
            pageCount = rendered.first
            pageBitmap = rendered.second
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .statusBarsPadding()
    ) {
        PageTitleBar(title = title, onClose = onClose)
        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
            contentAlignment = Alignment.Center
        ) {
            val bitmap = pageBitmap
            // failed is checked before the bitmap, so an error replaces even a page already shown.
            // The spinner shows only before the first page arrives.
            when {
                failed -> Text("文件加载失败", color = Color(0xFF999999))
                bitmap == null -> CircularProgressIndicator()
                else -> Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = "第 ${pageIndex + 1} 页",
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit
                )
            }
        }
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Disabled at index 0, so pageIndex never goes below 0.
            Button(onClick = { pageIndex-- }, enabled = pageIndex > 0) {
                PdfViewScreenSingletons.previousPageLabel(this)
            }
            Text(if (pageCount > 0) "${pageIndex + 1} / $pageCount" else "", color = Color(0xFF666666))
            // Disabled while pageCount is still 0 and at the last page. With 3 pages, index 2
            // shows "3 / 3", and 2 < 2 is false.
            Button(onClick = { pageIndex++ }, enabled = pageIndex < pageCount - 1) {
                PdfViewScreenSingletons.nextPageLabel(this)
            }
            Button(onClick = onClose) {
                PdfViewScreenSingletons.backLabel(this)
            }
        }
    }
}

/** 标题栏：左侧返回，标题居中；协议 PDF 页与网页共用。 */
@Composable
internal fun PageTitleBar(title: String, onClose: () -> Unit) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(48.dp)
    ) {
        // The title is centred over the full bar width, not over the space left after the icon.
        IconButton(onClick = onClose, modifier = Modifier.align(Alignment.CenterStart)) {
            PdfViewScreenSingletons.backIcon()
        }
        Text(
            text = title,
            modifier = Modifier.align(Alignment.Center),
            color = Color(0xFF333333),
            fontSize = 17.sp,
            fontWeight = FontWeight.Medium
        )
    }
}

/** Downloads the PDF into the cache; null when it cannot be fetched. */
private fun downloadPdf(context: Context, url: String): File? = try {
    // toUInt keeps the hash non-negative in the file name, e.g. hash -1 becomes 4294967295. The
    // same url always maps to the same cache file, and each call overwrites it.
    val file = File(context.cacheDir, "agreement_${url.hashCode().toUInt()}.pdf")
    URL(ApiConfig.localize(url)).openStream().use { input -> file.outputStream().use { input.copyTo(it) } }
    file
} catch (e: Exception) {
    null
}

/** The page count and page [index] drawn at twice its size on white. */
private fun renderPdfPage(file: File, index: Int): Pair<Int, Bitmap> =
    ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY).use { fd ->
        PdfRenderer(fd).use { renderer ->
            renderer.openPage(index).use { page ->
                val bitmap = Bitmap.createBitmap(page.width * 2, page.height * 2, Bitmap.Config.ARGB_8888)
                // A new ARGB_8888 bitmap is transparent, so it is filled white first. The null
                // clip and transform let the renderer scale the page to the whole bitmap, which is
                // why doubling the size doubles the resolution.
                bitmap.eraseColor(android.graphics.Color.WHITE)
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                // Descriptor, renderer and page are each closed by use before returning, so every
                // call reopens the file.
                renderer.pageCount to bitmap
            }
        }
    }
