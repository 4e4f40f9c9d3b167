/*
 * Tests the messages tab against the stubbed IM cloud, with both conversation names set and the
 * peer's first message sent before the app starts. Chat is enabled by a system property holding an
 * app id, and that property is removed again after each test.
 */
package com.norsalix.PixelFans

import com.norsalix.PixelFans.api.ApiClient
import com.tencent.imsdk.v2.StubImCloud
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test

class ChatTest : AppTestBase() {
    private val peer = "20001"

    @Before
    fun configureIm() {
        StubImCloud.reset()
        // Display names the IM stub reports for these user ids, which the list and the chat screen
        // show as titles.
        StubImCloud.setUserName("66", "像素稀饭官方")
        StubImCloud.setUserName(peer, "画友小白")
        // The app id switches the messages feature on; without it, the tab shows the
        // not-configured text checked below.
        System.setProperty("pixelfans.imSdkAppId", "1400000001")
    }

    @After
    fun unconfigureIm() {
        System.clearProperty("pixelfans.imSdkAppId")
    }

    /** Logs in, has the peer write first, and opens the messages tab; returns this user's IM id. */
    private fun openMessages(): String {
        loggedIn()
        ApiClient.init(context)
        // Asks the backend, with the token just stored, for this account's user id, which is also
        // its IM id, so the stub can address messages to it before the app starts.
        val me = runBlocking { ApiClient.apiService.getSignatureAndQQ().body()!!.data!!.userId.toString() }
        StubImCloud.sendC2cText(peer, me, "在吗？")
        launch()
        tap("消息")
        return me
    }

    @Test
    fun listShowsTheOfficialConversationFirst() {
        openMessages()
        waitForText("画友小白")
        // texts keeps screen order, so filtering to the two names and comparing the list checks
        // which conversation comes first.
        val titles = texts().filter { it == "像素稀饭官方" || it == "画友小白" }
        assertEquals(listOf("像素稀饭官方", "画友小白"), titles)
        waitForText("在吗？")
        waitForText("1")
    }

    @Test
    fun chatShowsHistorySendsAndReceives() {
        val me = openMessages()
        tap("画友小白")
        waitForText("在吗？")
        typeInto("说点什么…", "在的，刚画完一张")
        tapIcon("发送")
        waitForText("在的，刚画完一张")
        StubImCloud.sendC2cText(peer, me, "快发来看看")
        waitForText("快发来看看")
    }

    @Test
    fun blankMessageIsNotSent() {
        openMessages()
        tap("画友小白")
        waitForText("在吗？")
        typeInto("说点什么…", "   ")
        tapIcon("发送")
        pressBack()
        // Waiting for the input hint to vanish shows the chat has closed. The list still showing
        // the peer's message confirms it after the blank send.
        waitUntil { !shows("说点什么…") }
        waitForText("在吗？")
    }

    @Test
    fun withoutAppIdTheTabSaysImIsNotConfigured() {
        // Removes the id set in @Before, so this test starts with the feature switched off.
        System.clearProperty("pixelfans.imSdkAppId")
        loggedIn()
        launch()
        tap("消息")
        waitForText("消息服务未配置，暂时无法使用消息功能")
    }
}
