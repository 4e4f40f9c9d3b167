/*
 * Tests the store home: banner, tags, paging, search, product detail with following, and opening a
 * product passed in the launch intent. Each test logs in, launches, and waits for the first
 * product.
 */
package com.norsalix.PixelFans

import android.content.Intent
import org.junit.Assert.assertFalse
import org.junit.Test

class StoreTest : AppTestBase() {

    private fun openStore() {
        loggedIn()
        launch()
        waitForText("星空下的像素猫")
    }

    @Test
    fun storeShowsBannersTagsAndFirstPage() {
        openStore()
        tapIcon("轮播图")
        waitForText("作品说明")
        tapIcon("返回")
        waitForText("推荐")
        waitForText("风景")
        // A product of page two, which must not show before scrolling.
        assertFalse(shows("复古游戏机"))
    }

    @Test
    fun switchingTagChangesGrid() {
        openStore()
        tap("风景")
        waitForText("湖畔晨雾")
        waitUntil { !shows("星空下的像素猫") }
    }

    @Test
    fun scrollingNearTheEndLoadsPageTwo() {
        openStore()
        // Scrolls again on every pass until page two's product appears or the wait times out.
        waitUntil {
            scrollDown()
            shows("复古游戏机")
        }
    }

    @Test
    fun searchShowsMatchesOnly() {
        openStore()
        typeInto("搜索作品", "星空")
        tap("搜索")
        waitUntil { !shows("樱花小径") }
        waitForText("星空下的像素猫")

        tapIcon("清除搜索")
        typeInto("搜索作品", "没有这幅画")
        tap("搜索")
        waitForText("没有找到相关作品")
    }

    @Test
    fun productOpensWithTitleAndPriceAndFollowToggles() {
        openStore()
        tap("星空下的像素猫")
        waitForText("作品说明")
        waitForText("￥9.90")
        waitForText("星野画师")
        tap("关注")
        waitForToast("关注成功")
        waitForText("已关注")
        tap("已关注")
        waitForToast("取关成功")
        waitForText("关注")
    }

    @Test
    fun pendingProductIdOpensItsDetail() {
        loggedIn()
        // Product 208 passed as an extra opens its detail page directly after login.
        launch(Intent(context, MainActivity::class.java).putExtra(MainActivity.EXTRA_PRODUCT_ID, 208))
        waitForText("作品说明")
        waitForText("像素城堡")
    }
}
