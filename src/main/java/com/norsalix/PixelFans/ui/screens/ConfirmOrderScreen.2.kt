package com.norsalix.PixelFans.ui.screens

import android.app.Activity
import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.norsalix.PixelFans.api.OrderSubmitRequest
import com.norsalix.PixelFans.api.ShowProductInfoData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * 切换缩略图选择状态
 */
private fun toggleThumbnailSelection(
    isItemSig: Boolean,
    signableSortOrders: Set<Int>,
    selectedThumbnails: MutableState<Set<Int>>,
    isAllSelected: MutableState<Boolean>,
    sortOrder: Int
) {
    selectedThumbnails.value =
        if (sortOrder in selectedThumbnails.value) {
            selectedThumbnails.value - sortOrder
        } else {
            selectedThumbnails.value + sortOrder
        }
    // 只有全部选中时才自动勾选全选按钮
    isAllSelected.value = if (isItemSig) false else (selectedThumbnails.value == signableSortOrders)
}

/**
 * 切换全选状态
 */
private fun toggleAllThumbnails(
    signableSortOrders: Set<Int>,
    isAllSelected: MutableState<Boolean>,
    selectedThumbnails: MutableState<Set<Int>>
) {
    isAllSelected.value = !isAllSelected.value
    if (isAllSelected.value) {
        // Select-all picks only unpurchased items.
        selectedThumbnails.value = signableSortOrders
    } else {
        selectedThumbnails.value = emptySet()
    }
}

/**
 * 切换信息展开/收起状态
 */
private fun toggleWholeSetInfo(
    scope: CoroutineScope,
    isExpanded: Boolean,
    infoMessage: String,
    displayText: MutableState<String>
) {
    // Types or erases one character every 40 ms, so 10 characters take about 400 ms.
    scope.launch {
        if (isExpanded) {
            var current = displayText.value
            while (current.isNotEmpty()) {
                current = current.dropLast(1)
                displayText.value = current
                delay(40)
            }
            displayText.value = ""
        } else {
            displayText.value = ""
            infoMessage.forEachIndexed { idx, _ ->
                displayText.value = infoMessage.substring(0, idx + 1)
                delay(40)
            }
        }
    }
}

/**
 * 处理提交订单逻辑
 */
private fun handleSubmit(
    activity: Activity?,
    context: Context,
    data: ShowProductInfoData,
    scope: CoroutineScope,
    isAllSelected: MutableState<Boolean>,
    selectedThumbnails: MutableState<Set<Int>>,
    lastToastTime: MutableState<Long>,
    currentToast: MutableState<Toast?>,
    selectedPayMethod: MutableState<String>,
    isPanelVisible: MutableState<Boolean>
) {
    // Payment is launched from an Activity, so stop early without one.
    if (activity == null) {
        Toast.makeText(context, "无法拉起微信，请稍后重试", Toast.LENGTH_SHORT).show()
        return
    }
    // 获取签名份数
    val productId = data.id
    // A null purchased list counts as nothing bought, and previews without a sortOrder are
    // skipped.
    val purchased = data.purchasedList?.toSet() ?: emptySet()
    val signableSortOrders = data.productPreviewVoList
        ?.mapNotNull { it.sortOrder }
        ?.filter { it !in purchased }
        ?.toSet() ?: emptySet()
    if (signableSortOrders.isEmpty()) {
        Toast.makeText(context, "您已全部购买", Toast.LENGTH_SHORT).show()
        return
    }
    // Use every unpurchased item only when nothing was bought before and select-all is on;
    // otherwise use the user's own picks.
    val signListParamList = if (signableSortOrders.isEmpty()) emptySet() else if (purchased.isEmpty() && isAllSelected.value) signableSortOrders else selectedThumbnails.value
    if (signListParamList.isEmpty()) {
        val now = System.currentTimeMillis()
        // Show this prompt at most once per 2000 ms, cancelling any earlier toast so they don't
        // queue.
        if (now - lastToastTime.value > 2000) {
            lastToastTime.value = now
            currentToast.value?.cancel()
            val toast = Toast.makeText(context, "请先选择要购买的作品", Toast.LENGTH_SHORT)
            currentToast.value = toast
            toast.show()
            scope.launch { dismissToastLater(toast) }
        }
        return
    }
    val isAllProduct =
        (purchased.isEmpty() && isAllSelected.value && signableSortOrders.isNotEmpty() && signListParamList == signableSortOrders)
    // Empty when the selection equals every unpurchased item, otherwise the count, e.g. 3 of 5
    // picked gives "3".
    val signListSize = if (signableSortOrders.isNotEmpty() && signListParamList == signableSortOrders) "" else signListParamList.size.toString()
    // Any value other than "wechat" maps to "1".
    val payType = if (selectedPayMethod.value == "wechat") "2" else "1" // 2=微信
    // Ids go out in ascending order as strings, e.g. {5, 2} gives ["2", "5"].
    val signListIdParamList = signListParamList.sorted().map { it.toString() }
    // "1" for the whole remaining set, "2" for a partial selection.
    val productSignType =
        if (signableSortOrders.isNotEmpty() && signListParamList == signableSortOrders) {
            "1"
        } else {
            "2"
        }
    val productType = productSignType
    val productId2 = productId?.toString() ?: ""
    // Whole-set purchase charges data.price, falling back to onePrice and then "0". A partial pick
    // charges onePrice times the count, e.g. "9.90" × 3 = "29.70". An unparseable onePrice yields
    // "0".
    val priceParam = if (isAllProduct) {
        val onePrice = data.onePrice?.takeIf { it.isNotBlank() } ?: "0"
        data.price?.takeIf { it.isNotBlank() } ?: onePrice
    } else {
        val onePrice = data.onePrice?.takeIf { it.isNotBlank() } ?: "0"
        try {
            java.math.BigDecimal(onePrice).multiply(
                java.math.BigDecimal(
                    signListParamList.size
                )
            ).toPlainString()
        } catch (e: Exception) {
            "0"
        }
    }
    val signListObjParamList = signListIdParamList
    val couponNo = ""
    val signPrice = priceParam
    val productName = data.title?: ""
    val orderReq = OrderSubmitRequest(
        signListSize = signListSize,
        payType = payType,
        productId = productId2,
        couponNo = couponNo,
        signPrice = signPrice,
        signListObjParamList = signListObjParamList,
        productName = productName,
        productType = productType
    )
    scope.launch {
        submitOrderAndPay(orderReq, productId, context, activity, isPanelVisible, selectedPayMethod)
    }
}
