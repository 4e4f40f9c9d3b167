/*
 * Shows the preview image for one pager page, picking the URL from previewUrls by page index and
 * scaling it with Fit, so the whole image stays visible.
 */
package com.norsalix.PixelFans.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage

@OptIn(ExperimentalFoundationApi::class)
private class ThumbnailPreview(
    private val previewUrls: List<String>,
) {
    @Composable
    operator fun invoke(pagerScope: PagerScope, index: Int) {
        // An index outside previewUrls throws, so the pager's page count must not exceed the list
        // size.
        val thumbUrl = previewUrls[index]
        AsyncImage(
            model = thumbUrl,
            contentDescription = "商品预览图",
            modifier = Modifier.fillMaxSize(),
            contentScale = ContentScale.Fit,
        )
    }
}
