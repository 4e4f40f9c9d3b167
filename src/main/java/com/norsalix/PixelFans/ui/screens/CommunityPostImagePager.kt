/*
 * Shows a post's images in a full-screen horizontal pager, one fitted image per page, and sends
 * taps on any page to detectOverlayTaps along with the shared save-button state and the dismiss
 * callback.
 */
package com.norsalix.PixelFans.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage

@Composable
internal fun CommunityPostImagePager(
    urls: List<String>,
    pagerState: PagerState,
    pageCount: Int,
    showSaveButton: MutableState<Boolean>,
    onDismiss: () -> Unit,
) {
    // Swiping is turned off when there is only one page, and one page on each side is composed
    // ahead so neighbouring images start loading before they scroll into view.
    HorizontalPager(
        state = pagerState,
        beyondViewportPageCount = 1,
        userScrollEnabled = pageCount > 1,
        modifier = Modifier.fillMaxSize(),
    ) { page ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .pointerInput(onDismiss, showSaveButton.value, pagerState.currentPage) {
                    // These keys restart the tap handler whenever the callback, the button's
                    // visibility or the current page changes, so the handler never reads stale
                    // values.
                    detectOverlayTaps(showSaveButton, onDismiss)
                },
            contentAlignment = Alignment.Center,
        ) {
            AsyncImage(
                model = urls[page],
                contentDescription = "帖子大图",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Fit,
            )
        }
    }
}
