/*
 * Loads one product's detail (buyType 2) into the shared selected-detail state. If the server
 * rejects the request or the call throws, it shows a toast, hides the detail view and clears the
 * selection. A reply that arrives after the user has switched products or closed the view is
 * dropped.
 */
package com.norsalix.PixelFans

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.norsalix.PixelFans.api.ApiClient
import com.norsalix.PixelFans.api.ShowProductInfoData
import com.norsalix.PixelFans.api.ShowProductInfoRequest

internal suspend fun fetchProductDetail(
    productId: Int,
    context: Context,
    currentDetailProductId: MutableState<Int?>,
    showProductDetail: MutableState<Boolean>,
    selectedProductDetail: MutableState<ShowProductInfoData?>
) {
    try {
        val response = ApiClient.apiService.showProductInfo(
            ShowProductInfoRequest(
                buyType = 2,
                productId = productId
            )
        )
        // Drop the response if another product is shown or the detail was closed meanwhile
        if (currentDetailProductId.value != productId || !showProductDetail.value) return
        // Both an HTTP success and a body code of "200" are required; null data leaves the current
        // detail unchanged.
        if (response.isSuccessful && response.body()?.code == "200") {
            response.body()?.data?.let { selectedProductDetail.value = it }
        } else {
            // Uses the body's msg first, then the HTTP status message, then a fixed text if that
            // is blank.
            val message = response.body()?.msg
                ?: response.message().ifBlank { "请求商品详情失败" }
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            showProductDetail.value = false
            selectedProductDetail.value = null
        }
    } catch (e: Exception) {
        // The exception path applies the same check, so errors for a product no longer shown are
        // dropped silently.
        if (currentDetailProductId.value == productId && showProductDetail.value) {
            Toast.makeText(context, "请求商品详情失败", Toast.LENGTH_SHORT).show()
            showProductDetail.value = false
            selectedProductDetail.value = null
        }
    }
}
