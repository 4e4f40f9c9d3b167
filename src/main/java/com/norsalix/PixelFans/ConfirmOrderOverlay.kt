/*
 * Shows the confirm-order screen for the selected product detail inside an animated visibility
 * scope; going back only sets the confirm-order flag to false.
 */
package com.norsalix.PixelFans

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.norsalix.PixelFans.api.ShowProductInfoData
import com.norsalix.PixelFans.ui.screens.ConfirmOrderScreen

@Composable
internal fun AnimatedVisibilityScope.ConfirmOrderOverlay(
    selectedProductDetail: MutableState<ShowProductInfoData?>,
    showConfirmOrder: MutableState<Boolean>
) {
    // Nothing is drawn while no detail is selected.
    selectedProductDetail.value?.let { detail ->
        ConfirmOrderScreen(
            item = detail,
            onBack = { showConfirmOrder.value = false }
        )
    }
}
