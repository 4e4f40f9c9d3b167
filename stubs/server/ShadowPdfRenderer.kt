// Stand-in for the platform PDF renderer under Robolectric (which has no native PDF backend), used by
// tests and the start command; not part of the app. Pages are counted from the file's
// "/Type /Page" objects and rendered as a plain fill; nothing of the page content is drawn.
package stubs.pdf

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.io.FileInputStream
import java.io.IOException
import java.nio.ByteBuffer

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {

    @RealObject
    private lateinit var realRenderer: PdfRenderer

    /** Page sizes in points, in the order the page objects appear in the file. */
    internal var pageSizes: List<Pair<Int, Int>> = emptyList()
        private set

    private var closed = false

    @Implementation
    protected fun __constructor__(input: ParcelFileDescriptor) {
        // Unlike the platform renderer, this constructor does not reject encrypted files and does
        // not take over the descriptor: close() leaves it open, while the real renderer closes it.
        pageSizes = parsePages(readAll(input))
    }

    @Implementation
    protected fun getPageCount(): Int {
        throwIfClosed()
        return pageSizes.size
    }

    @Implementation
    protected fun openPage(index: Int): PdfRenderer.Page {
        // A second page can be opened while another is still open, whereas the real renderer
        // throws IllegalStateException.
        throwIfClosed()
        require(index in pageSizes.indices) { "Invalid page index" }
        return ReflectionHelpers.callConstructor(
            PdfRenderer.Page::class.java,
            ClassParameter.from(PdfRenderer::class.java, realRenderer),
            ClassParameter.from(Int::class.javaPrimitiveType!!, index),
        )
    }

    @Implementation
    protected fun close() {
        // An open page does not block closing here, unlike the real renderer, which throws while a
        // page is open.
        throwIfClosed()
        closed = true
    }

    private fun throwIfClosed() {
        check(!closed) { "Document already closed" }
    }

    companion object {
        private const val DEFAULT_WIDTH = 612
        private const val DEFAULT_HEIGHT = 792

        private val OBJECT = Regex("""(?s)\b\d+\s+\d+\s+obj\b(.*?)\bendobj\b""")
        private val TYPE_PAGE = Regex("""/Type\s*/Page(?![A-Za-z0-9])""")
        private val TYPE_PAGES = Regex("""/Type\s*/Pages(?![A-Za-z0-9])""")
        private val NUM = """([-+]?\d*\.?\d+)"""
        private val MEDIA_BOX = Regex("""/MediaBox\s*\[\s*$NUM\s+$NUM\s+$NUM\s+$NUM\s*]""")

        // Reads the whole file behind the descriptor without moving or closing it.
        private fun readAll(input: ParcelFileDescriptor): ByteArray {
            val channel = FileInputStream(input.fileDescriptor).channel
            val buffer = ByteBuffer.allocate(channel.size().toInt())
            while (buffer.hasRemaining()) {
                if (channel.read(buffer, buffer.position().toLong()) < 0) break
            }
            return buffer.array()
        }

        private fun parsePages(bytes: ByteArray): List<Pair<Int, Int>> {
            val text = String(bytes, Charsets.ISO_8859_1)
            if (!text.take(1024).contains("%PDF-")) throw IOException("Unable to load the document!")
            // This text scan does not see page objects inside compressed object streams, so such
            // files show fewer pages than the real renderer finds.
            val bodies = OBJECT.findAll(text).map { it.groupValues[1] }.toList()
            // A page without its own MediaBox inherits the one of its page tree.
            val treeBox = bodies.firstOrNull { TYPE_PAGES.containsMatchIn(it) }?.let(::mediaBox)
            return bodies.filter { TYPE_PAGE.containsMatchIn(it) }
                .map { mediaBox(it) ?: treeBox ?: (DEFAULT_WIDTH to DEFAULT_HEIGHT) }
        }

        private fun mediaBox(body: String): Pair<Int, Int>? {
            val v = MEDIA_BOX.find(body)?.groupValues?.drop(1)?.map { it.toFloat() } ?: return null
            return Math.abs(v[2] - v[0]).toInt() to Math.abs(v[3] - v[1]).toInt()
        }
    }
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfRendererPage {

    private var index = 0
    private var width = 0
    private var height = 0
    private var closed = false

    @Implementation
    protected fun __constructor__(renderer: PdfRenderer, index: Int) {
        val size = Shadow.extract<ShadowPdfRenderer>(renderer).pageSizes[index]
        this.index = index
        width = size.first
        height = size.second
    }

    @Implementation
    protected fun getIndex(): Int = index

    @Implementation
    protected fun getWidth(): Int = width

    @Implementation
    protected fun getHeight(): Int = height

    /** Fills destClip (or the whole bitmap) with this page's colour; the transform is not used. */
    @Implementation
    protected fun render(destination: Bitmap, destClip: Rect?, transform: Matrix?, renderMode: Int) {
        check(!closed) { "Page already closed" }
        require(destination.config == Bitmap.Config.ARGB_8888) { "Unsupported pixel format" }
        require(
            renderMode == PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY ||
                renderMode == PdfRenderer.Page.RENDER_MODE_FOR_PRINT
        ) { "Unsupported render mode" }
        val area = destClip ?: Rect(0, 0, destination.width, destination.height)
        require(Rect(0, 0, destination.width, destination.height).contains(area)) { "destClip not in bounds" }
        if (area.isEmpty) return
        val colour = PAGE_COLOURS[index % PAGE_COLOURS.size]
        val pixels = IntArray(area.width() * area.height()) { colour }
        destination.setPixels(pixels, 0, area.width(), area.left, area.top, area.width(), area.height())
    }

    @Implementation
    protected fun close() {
        check(!closed) { "Page already closed" }
        closed = true
    }

    companion object {
        private val PAGE_COLOURS = intArrayOf(
            Color.rgb(0xF4, 0xF1, 0xE8),
            Color.rgb(0xE3, 0xEE, 0xF8),
            Color.rgb(0xE6, 0xF4, 0xE3),
            Color.rgb(0xF8, 0xE6, 0xE6),
        )
    }
}
