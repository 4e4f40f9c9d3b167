/*
 * Renders one cell of a lazy staggered grid: the entry at the given index is cast to
 * DirectProductItem, its fields fill a StoreGoodsCard, and a click hands that same item to
 * onProductClick.
 */
package com.norsalix.PixelFans.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.staggeredgrid.LazyStaggeredGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.norsalix.PixelFans.api.DirectProductItem

    class StoreTabItemContent(
        private val items: List<Any>,
        private val onProductClick: (DirectProductItem) -> Unit
    ) {
        /**
         * Declared as an extension on the grid item scope, so it can only be called inside a grid
         * item block.
         */
        @Composable
        operator fun LazyStaggeredGridItemScope.invoke(index: Int) {
            // Any entry that is not a DirectProductItem throws ClassCastException here.
            val item = items[index] as DirectProductItem
            // Artist name and avatar become null when artistVo is null.
            StoreGoodsCard(
                coverUrl = item.coverUrl,
                title = item.title,
                price = item.onePrice,
                artistName = item.artistVo?.artistName,
                artistAvatar = item.artistVo?.artistAvatarUrl,
                buyCount = item.buyCount,
                isExclusive = item.exclusive,
                modifier = Modifier.fillMaxWidth(),
                onClick = { onProductClick(item) }
            )
        }
    }
