/*
 * Lays out a post's images as a grid of square cells sized from the parent's constraints, loads
 * each one with Coil, and reports taps to onPostImagesClick. Cells are numbered in reading order
 * across all rows. That number is passed along with viewerUrls, so the caller's viewerUrls must
 * match displayUrls index for index.
 */
package com.norsalix.PixelFans.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage

@Composable
fun BoxWithConstraintsScope.CommunityFeedPostImageGrid(
    gridGap: Dp,
    displayUrls: List<String>,
    onPostImagesClick: (List<String>, Int) -> Unit,
    viewerUrls: List<String>
) {
    // The width is always split into three columns, even for the 2x2 case. For example, a width of
    // 360dp with a 6dp gap gives (360 - 12) / 3 = 116dp cells.
    val itemSize = (maxWidth - gridGap * 2) / 3
    // Four images are laid out as a 2x2 grid, everything else in rows of three
    val rows = if (displayUrls.size == 4) displayUrls.chunked(2) else displayUrls.chunked(3)
    Column(verticalArrangement = Arrangement.spacedBy(gridGap)) {
        var globalIndex = 0
        rows.forEach { rowUrls ->
            Row(
                horizontalArrangement = Arrangement.spacedBy(gridGap),
                verticalAlignment = Alignment.Top
            ) {
                rowUrls.forEach { url ->
                    val currentIndex = globalIndex
                    // Keyed on url and index, so a new source is created when the cell's image
                    // changes. Together with indication = null below, taps on a cell show no
                    // ripple.
                    val interactionSource = remember(url, currentIndex) { MutableInteractionSource() }
                    AsyncImage(
                        model = normalizeUrl(url),
                        contentDescription = "帖子配图",
                        modifier = Modifier
                            .size(itemSize)
                            .clip(RoundedCornerShape(8.dp))
                            .clickable(
                                interactionSource = interactionSource,
                                indication = null
                            ) {
                                onPostImagesClick(viewerUrls, currentIndex)
                            },
                        contentScale = ContentScale.Crop
                    )
                    globalIndex++
                }
            }
        }
    }
}
