package com.norsalix.PixelFans

import com.alipay.sdk.app.PayTask
import com.norsalix.PixelFans.api.ApiClient
import com.norsalix.PixelFans.api.ShowProductInfoRequest
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import stubs.wechat.WeChatAppStandIn

class OrderTest : AppTestBase() {

    @After
    fun payNothingMore() {
        // Resets both pay flags, so a later test pays nothing unless it asks.
        PayTask.payNext = false
        WeChatAppStandIn.payNext = false
    }

    private fun openOrder(title: String = "星空下的像素猫", search: String? = null) {
        loggedIn()
        launch()
        if (search != null) {
            typeInto("搜索作品", search)
            tap("搜索")
        }
        tap(title)
        waitForText("作品说明")
        tapIcon("买")
        waitForText("确认订单")
    }

    private fun purchased(productId: Int) = runBlocking {
        // An empty list when the request, its data or the list is missing.
        ApiClient.apiService.showProductInfo(ShowProductInfoRequest(productId = productId)).body()?.data?.purchasedList.orEmpty()
    }

    @Test
    fun alipayLeftUnpaidShowsCancelAndBuysNothing() {
        openOrder()
        waitForText("￥19.90")
        // The label is matched exactly, leading spaces included.
        tap("  支付宝支付")
        tap("立即支付")
        waitForToast("支付取消")
        assertEquals(emptyList<Int>(), purchased(201))
    }

    @Test
    fun weChatPayPaidShowsSuccessAndMarksPreviewsBought() {
        WeChatAppStandIn.install(context)
        WeChatAppStandIn.payNext = true
        openOrder()
        tap("立即支付")
        waitUntil { WeChatAppStandIn.answerPending() > 0 }
        waitForToast("支付成功")
        waitUntil { !shows("确认订单") }
        // Previews 1 to 3 of product 201 count as bought once the payment succeeds.
        assertEquals(listOf(1, 2, 3), purchased(201))
        tapIcon("买")
        waitForToast("您已全部购买")
    }

    @Test
    fun selectionDecidesWhatIsOrderedAndTheTotal() {
        openOrder()
        // Unticking the whole set leaves nothing selected, so the total drops to ￥0.00.
        tap(" 整套购买")
        waitForText("￥0.00")
        tap("立即支付")
        waitForToast("请先选择要购买的作品")
        // Selecting one preview makes the total non-zero again.
        tapIcon("预览")
        waitUntil { !shows("￥0.00") }
    }

    @Test
    fun serverRefusalShowsItsMessage() {
        openOrder(title = "已下架的旧作", search = "下架")
        tap("立即支付")
        waitForToast("商品已下架")
    }
}
