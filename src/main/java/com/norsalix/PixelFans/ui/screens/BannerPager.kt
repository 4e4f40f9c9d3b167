/*
 * Shows banners in a pager that loops endlessly. It reports Int.MAX_VALUE pages, starts in the
 * middle and maps each slot back into the list by modulo, while a launched effect auto-scrolls it.
 * An empty list shows only a white box.
 */
package com.norsalix.PixelFans.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.norsalix.PixelFans.api.DirectProductItem

@Composable
internal fun BannerPager(
    bannerUrls: List<String>,
    bannerProductIds: List<Int>,
    onProductClick: (DirectProductItem) -> Unit
) {
    if (bannerUrls.isEmpty()) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.White)
        )
        return
    }

    val pageCount = bannerUrls.size
    // Starting at Int.MAX_VALUE / 2 leaves about a billion pages on each side, so both swiping and
    // auto-scrolling can keep going.
    val pagerState = rememberPagerState(
        initialPage = Int.MAX_VALUE / 2,
        pageCount = { Int.MAX_VALUE }
    )

    // The effect is keyed on the list size alone, so auto-scroll restarts only when the banner
    // count changes.
    LaunchedEffect(bannerUrls.size) {
        autoScrollBanners(bannerUrls, pagerState)
    }

    HorizontalPager(
        state = pagerState,
        modifier = Modifier
            .fillMaxSize()
            .clip(RoundedCornerShape(10.dp)),
        beyondViewportPageCount = 2
    ) { page ->
        BannerPage(
            page = page,
            pageCount = pageCount,
            bannerUrls = bannerUrls,
            bannerProductIds = bannerProductIds,
            pagerState = pagerState,
            onProductClick = onProductClick
        )
    }
}
