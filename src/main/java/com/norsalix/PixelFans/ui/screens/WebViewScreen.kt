/*
 * Shows a full-screen page with a title bar above an Android WebView, which loads the given URL
 * after passing it through ApiConfig.localize. Both the system back action and the title bar's
 * close control call onClose.
 */
package com.norsalix.PixelFans.ui.screens

import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.viewinterop.AndroidView
import com.norsalix.PixelFans.config.ApiConfig

/** 网页查看：标题栏带返回，页面由系统 WebView 加载。 */
@Composable
fun WebViewScreen(url: String, title: String, onClose: () -> Unit) {
    // Back closes the whole screen instead of stepping through the WebView's page history.
    BackHandler(onBack = onClose)
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .statusBarsPadding()
    ) {
        PageTitleBar(title = title, onClose = onClose)
        // The factory runs only when the view is first created, so a later change to url does not
        // reload the page.
        AndroidView(
            factory = { context ->
                WebView(context).apply {
                    settings.javaScriptEnabled = true
                    // A plain WebViewClient keeps link navigation inside this WebView rather than
                    // handing it to an external browser.
                    webViewClient = WebViewClient()
                    loadUrl(ApiConfig.localize(url))
                }
            },
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
        )
    }
}
