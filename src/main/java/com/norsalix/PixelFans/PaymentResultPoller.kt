/*
 * Loops without end, checking the WeChat Pay result store every 300 ms and acting on each result
 * it returns. On success, the confirm-order screen closes, the product detail view reopens and
 * that product is reloaded in its own coroutine; cancel and failure only show a toast. The loop
 * has no exit, so it stops only when its coroutine is cancelled.
 */
package com.norsalix.PixelFans

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.norsalix.PixelFans.api.ShowProductInfoData
import com.norsalix.PixelFans.utils.WeChatPayResultStore

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

internal suspend fun pollPaymentResult(
    context: Context,
    coroutineScope: CoroutineScope,
    showConfirmOrder: MutableState<Boolean>,
    showProductDetail: MutableState<Boolean>,
    currentDetailProductId: MutableState<Int?>,
    selectedProductDetail: MutableState<ShowProductInfoData?>
) {
    while (true) {
        delay(300)
        // A null result means nothing is pending, and the loop waits another 300 ms.
        val result = WeChatPayResultStore.consumeResult(context) ?: continue

        // Result codes other than the three listed are ignored.
        when (result.code) {
            WeChatPayResultStore.RESULT_SUCCESS -> {
                Toast.makeText(context, "支付成功", Toast.LENGTH_SHORT).show()
                showConfirmOrder.value = false
                // 支付成功后刷新当前商品详情并返回商品详情页
                showProductDetail.value = true
                result.productId?.let { productId ->
                    currentDetailProductId.value = productId
                    // Launched separately so the reload doesn't hold up the next poll.
                    coroutineScope.launch {
                        loadProductDetail(
                            productId,
                            selectedProductDetail
                        )
                    }
                }
            }

            WeChatPayResultStore.RESULT_CANCEL -> Toast.makeText(context, "支付取消", Toast.LENGTH_SHORT).show()
            WeChatPayResultStore.RESULT_FAIL -> Toast.makeText(context, "支付失败", Toast.LENGTH_SHORT).show()
        }
    }
}
