/*
 * Draws one square, clickable thumbnail that loads its image from a URL. A tap sets the shared
 * selected index at once and launches an animated pager scroll to the same page in the given
 * scope. The highlight comes only from isSelected as passed in, not from reading
 * selectedThumbIndex, so it changes only when the caller builds the item again with a new flag.
 */
package com.norsalix.PixelFans.ui.screens

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.norsalix.PixelFans.ui.theme.primaryColor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class ThumbnailItem(
    private val isSelected: Boolean,
    private val index: Int,
    private val pagerScope: CoroutineScope,
    private val pagerState: PagerState,
    private val selectedThumbIndex: MutableState<Int>,
    private val url: String,
) {
    @Composable
    operator fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        // Clip and border share the same 8 dp rounded shape, so the outline follows the clipped
        // corners; unselected items get a 0 dp transparent border.
        val boxModifier = Modifier
            .padding(end = 8.dp)
            .size(72.7f.dp)
            .clip(RoundedCornerShape(8.dp))
            .border(
                width = if (isSelected) 2.dp else 0.dp,
                color = if (isSelected) primaryColor else Color.Transparent,
                shape = RoundedCornerShape(8.dp),
            )

        val interactionSource = remember { MutableInteractionSource() }
        // The lambda is cached per index, pagerScope and pagerState only; selectedThumbIndex is
        // not a key, so a different MutableState passed later is ignored until one of the keys
        // changes.
        val onClick = remember(index, pagerScope, pagerState) {
            {
                // The index is set before the scroll starts, so the selection updates without
                // waiting for the animation to finish.
                selectedThumbIndex.value = index
                pagerScope.launch { pagerState.animateScrollToPage(index) }
                // Without this, the lambda would return the Job from launch and not match the ()
                // -> Unit that clickable expects.
                Unit
            }
        }

        // With indication null, a tap shows no ripple or other press feedback.
        Box(
            modifier = boxModifier.clickable(
                interactionSource = interactionSource,
                indication = null,
                onClick = onClick,
            ),
            contentAlignment = Alignment.TopStart,
        ) {
            // Crop fills the whole square and trims whatever overflows.
            AsyncImage(
                model = url,
                contentDescription = "预览缩略图",
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        }
    }
}
