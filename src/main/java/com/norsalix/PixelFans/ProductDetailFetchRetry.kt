/*
 * Requests a product's detail with buyType 2 and stores it in the shared selected-detail state. On
 * an error reply or a thrown exception, it shows a toast and closes the detail view. Both paths
 * first check that this product is still the one shown and that the detail view is still open.
 */
package com.norsalix.PixelFans

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.norsalix.PixelFans.api.ApiClient
import com.norsalix.PixelFans.api.ShowProductInfoData
import com.norsalix.PixelFans.api.ShowProductInfoRequest

internal suspend fun fetchProductDetailRetry(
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
        if (currentDetailProductId.value != productId || !showProductDetail.value) {
            return
        }
        // Success needs both an HTTP success status and a body code of "200"; if data is null, the
        // previous detail stays in place.
        if (response.isSuccessful && response.body()?.code == "200") {
            response.body()?.data?.let { selectedProductDetail.value = it }
        } else {
            // The message falls back from the body's msg to the HTTP status message, then to a
            // fixed text when that is blank.
            val message = response.body()?.msg
                ?: response.message().ifBlank { "请求商品详情失败" }
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
            showProductDetail.value = false
            selectedProductDetail.value = null
        }
    } catch (e: Exception) {
        // Repeats the staleness check, so a failure for a product that is no longer shown changes
        // nothing.
        if (currentDetailProductId.value == productId && showProductDetail.value) {
            Toast.makeText(context, "请求商品详情失败", Toast.LENGTH_SHORT).show()
            showProductDetail.value = false
            selectedProductDetail.value = null
        }
    }
}
