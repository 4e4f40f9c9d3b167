/*
 * Renders one community feed row by taking the post at the given index and drawing its card with
 * the image-viewer callback.
 */
package com.norsalix.PixelFans.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.norsalix.PixelFans.api.CommunityPostDto

internal class CommunityFeedItem(
    private val items: List<CommunityPostDto>,
    private val onOpenPostImageViewer: (List<String>, Int) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws IndexOutOfBoundsException.
        val post = items.get(index)
        CommunityFeedPostCard(post, onOpenPostImageViewer)
    }
}
