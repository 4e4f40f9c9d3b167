/*
 * Renders the product detail screen for the selected detail inside an animated visibility scope.
 * Back hides the detail view, and confirming an order sets the flag that shows the confirm-order
 * screen.
 */
package com.norsalix.PixelFans

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.norsalix.PixelFans.api.ShowProductInfoData
import com.norsalix.PixelFans.ui.screens.ProductDetailScreen

@Composable
internal fun AnimatedVisibilityScope.ProductDetailOverlay(
    selectedProductDetail: MutableState<ShowProductInfoData?>,
    showProductDetail: MutableState<Boolean>,
    showConfirmOrder: MutableState<Boolean>
) {
    // A null selection renders nothing, even when the detail flag is true.
    selectedProductDetail.value?.let { detail ->
        ProductDetailScreen(
            item = detail,
            onBack = { showProductDetail.value = false },
            onConfirmOrder = {
                showConfirmOrder.value = true
            }
        )
    }
}
