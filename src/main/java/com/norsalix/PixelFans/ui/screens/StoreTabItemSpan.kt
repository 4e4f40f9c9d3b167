/*
 * Maps a grid index to a staggered-grid span by applying span to the item at that index.
 */
package com.norsalix.PixelFans.ui.screens

import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridItemSpan

    class StoreTabItemSpan(
        private val span: (Any) -> StaggeredGridItemSpan,
        private val items: List<Any>
    ) : (Int) -> StaggeredGridItemSpan {
        override fun invoke(index: Int): StaggeredGridItemSpan = span(items[index])
    }
