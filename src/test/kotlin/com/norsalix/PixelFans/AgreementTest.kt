/*
 * Robolectric UI tests built on AppTestBase. Two tests tap agreement links on the launch screen
 * and check a three-page viewer, whose "n / 3" counter follows the next and previous buttons.
 * Another test hosts WebViewScreen directly and checks that the loaded URL's host has been
 * replaced with the test server's base URL.
 */
package com.norsalix.PixelFans

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.activity.compose.setContent
import com.norsalix.PixelFans.ui.screens.WebViewScreen
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class AgreementTest : AppTestBase() {

    @Test
    fun userAgreementOpensAsPdfAndTurnsPages() {
        launch()
        tapTextPart("《用户注册和服务协议》")
        waitForText("用户注册和服务协议")
        waitForText("1 / 3")
        tap("下一页")
        waitForText("2 / 3")
        tap("上一页")
        waitForText("1 / 3")
        tap("返回")
        waitForText("欢迎来到像素稀饭")
    }

    @Test
    fun privacyPolicyOpensAsPdf() {
        launch()
        tapTextPart("《隐私协议》")
        waitForText("隐私协议")
        waitForText("1 / 3")
    }

    @Test
    fun pageThatIsNotPdfOpensInWebView() {
        launch()
        var webView: WebView? = null
        // setContent replaces the launched activity's UI with only the WebViewScreen.
        scenario!!.onActivity { activity ->
            activity.setContent { WebViewScreen("https://help.example/faq", "帮助中心") {} }
        }
        waitForText("帮助中心")
        scenario!!.onActivity { webView = findWebView(it.window.decorView) }
        // The expected URL keeps the "/faq" path but swaps the host for server.baseUrl, which is
        // what ApiConfig.localize produces under this test setup.
        assertEquals("${server.baseUrl}/faq", shadowOf(webView).lastLoadedUrl)
    }

    /**
     * A depth-first search of the view tree that returns the first WebView found, or null.
     */
    private fun findWebView(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
        else -> null
    }
}
