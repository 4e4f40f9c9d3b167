/*
 * Collects a Boolean flow and, on each false value, copies the pager's current page into the
 * selected thumbnail index; true values change nothing.
 */
package com.norsalix.PixelFans.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

@OptIn(ExperimentalFoundationApi::class)
private class ThumbIndexCollector(
    private val pagerState: PagerState,
    private val selectedThumbIndex: MutableState<Int>,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        // A repeated false writes the same page again.
        if (!value) selectedThumbIndex.value = pagerState.currentPage
    }
}
