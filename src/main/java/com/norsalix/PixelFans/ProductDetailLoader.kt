/*
 * Fetches a product's detail from the server into the given state, which changes only on an HTTP
 * success with code "200".
 */
package com.norsalix.PixelFans

import androidx.compose.runtime.MutableState
import com.norsalix.PixelFans.api.ApiClient
import com.norsalix.PixelFans.api.ShowProductInfoData
import com.norsalix.PixelFans.api.ShowProductInfoRequest

internal suspend fun loadProductDetail(
    pid: Int?,
    selectedProductDetail: MutableState<ShowProductInfoData?>
) {
    try {
        val response = ApiClient.apiService.showProductInfo(ShowProductInfoRequest(2, pid!!))
        if (response.isSuccessful && response.body()?.code == "200") {
            // Null data also leaves the previous detail in place.
            response.body()?.data?.let { selectedProductDetail.value = it }
        }
    } catch (e: Exception) {
        // Failures leave the current detail unchanged.
    }
}
