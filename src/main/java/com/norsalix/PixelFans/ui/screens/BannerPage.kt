/*
 * Draws one pager slot as a cropped network image. The image shrinks and fades as it moves away
 * from the settled page, and a tap on it is reported as a product click. The slot index is folded
 * back into the banner lists by modulo.
 */
package com.norsalix.PixelFans.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.util.lerp
import coil.compose.AsyncImage
import com.norsalix.PixelFans.api.DirectProductItem
import kotlin.math.absoluteValue

@Composable
internal fun BannerPage(
    page: Int,
    pageCount: Int,
    bannerUrls: List<String>,
    bannerProductIds: List<Int>,
    pagerState: PagerState,
    onProductClick: (DirectProductItem) -> Unit
) {
    // Pager indexes run far past the list, so the modulo maps them back; with 3 banners, page
    // 1073741823 gives 0.
    val actualPage = page % pageCount
    // If no URL exists at this index, the slot renders nothing.
    val imageUrl = bannerUrls.getOrNull(actualPage) ?: return
    val productId = bannerProductIds.getOrNull(actualPage)
    val indexOffset = pagerState.currentPage - page
    val fractionOffset = pagerState.currentPageOffsetFraction
    // This is the distance from the settled page in pages: 0 for the centred page and 1 for a
    // resting neighbour.
    val pageOffset = (indexOffset + fractionOffset).absoluteValue
    // Both values interpolate over a distance capped at 1. Half a page away gives scale 0.95 and
    // alpha 0.75, and one page or more gives 0.9 and 0.5.
    val scale = lerp(0.9f, 1f, 1f - pageOffset.coerceIn(0f, 1f))
    val alpha = lerp(0.5f, 1f, 1f - pageOffset.coerceIn(0f, 1f))

    AsyncImage(
        model = imageUrl,
        contentDescription = "轮播图",
        modifier = Modifier
            .fillMaxSize()
            .graphicsLayer {
                scaleX = scale
                scaleY = scale
                this.alpha = alpha
            }
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null
            ) {
                // A tap on a banner with no matching product id does nothing; otherwise the click
                // item is built from that id.
                if (productId != null) {
                    onProductClick(DirectProductItem(id = productId, coverUrl = ""))
                }
            },
        contentScale = ContentScale.Crop
    )
}
