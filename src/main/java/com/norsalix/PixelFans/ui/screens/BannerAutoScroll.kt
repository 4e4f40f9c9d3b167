/*
 * Advances a banner pager forever: after a 2-second wait it animates one page forward over 500 ms,
 * then repeats every 2 seconds until its coroutine is cancelled.
 */
package com.norsalix.PixelFans.ui.screens

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.pager.PagerState

internal suspend fun autoScrollBanners(
    bannerUrls: List<String>,
    pagerState: PagerState
) {
    if (bannerUrls.isEmpty()) return

    kotlinx.coroutines.delay(2000) // 等待2秒后开始第一次滑动

    // Only cancellation ends this loop, and each step targets currentPage + 1.
    while (true) {
        // HorizontalPager 滑动到下一页
        pagerState.animateScrollToPage(
            page = pagerState.currentPage + 1,
            animationSpec = tween(durationMillis = 500, easing = FastOutSlowInEasing)
        )

        kotlinx.coroutines.delay(2000) // 每次滑动后等待2秒再继续
    }
}
