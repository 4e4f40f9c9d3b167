/*
 * Tests the Me tab: the warehouse of bought works, the QQ binding asked for before a download,
 * signature settings, and the drawer's privacy, deletion and logout entries. Each test first logs
 * in and buys product 201 through the API directly, then marks the order paid on the stub server,
 * so the warehouse has content when the app starts.
 */
package com.norsalix.PixelFans

import android.provider.MediaStore
import com.norsalix.PixelFans.api.ApiClient
import com.norsalix.PixelFans.api.OrderSubmitRequest
import com.norsalix.PixelFans.utils.TokenManager
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class MeTest : AppTestBase() {

    /** Logs in, buys the whole of product 201 (paid by the test) and opens the Me tab. */
    private fun openWarehouse() {
        loggedIn()
        ApiClient.init(context)
        val order = runBlocking {
            ApiClient.apiService.orderSubmit(
                OrderSubmitRequest("", "1", "201", "", "19.90", listOf("1", "2", "3"), "星空下的像素猫", "1")
            ).body()!!.data!!
        }
        // Takes the out_trade_no value from the submitted order text and has the stub server mark
        // that trade paid. The !! fails the test if the text carries none.
        server.markPaid(Regex("out_trade_no=(\\w+)").find(order)!!.groupValues[1])
        launch()
        tap("我的")
        waitForText("星空下的像素猫")
    }

    /** Taps a preview's download until the binding prompt shows (the account's QQ state may still be loading). */
    private fun downloadUntilAskedToBind() = waitUntil {
        // Taps again on each pass, because an early tap may come before the account's QQ state has
        // loaded and show no prompt.
        tapIcon("预览图")
        shows("当前账号未绑定QQ")
    }

    /**
     * Reads the account's stored signatures and QQ through the API, with the token the test
     * stored.
     */
    private fun signatures() = runBlocking { ApiClient.apiService.getSignatureAndQQ().body()!!.data!! }

    /** Runs [block] with the app's server setting on a closed port, so its requests fail to connect. */
    private fun offline(block: () -> Unit) {
        val online = System.getProperty("pixelfans.server")
        // ServerSocket(0) takes a free port and use closes it at once, so requests to that port
        // are refused.
        System.setProperty("pixelfans.server", "http://127.0.0.1:" + ServerSocket(0).use { it.localPort })
        // The previous server URL is put back even when the block fails.
        try { block() } finally { System.setProperty("pixelfans.server", online) }
    }

    @Test
    fun warehouseListsTheBoughtWorkByArtist() {
        openWarehouse()
        waitForText("星野画师")
    }

    @Test
    fun downloadAsksForQqThenSavesTheRenderedPng() {
        openWarehouse()
        downloadUntilAskedToBind()
        tap("去绑定")
        typeIntoField(0, "12345")
        tap("发送验证码")
        // Waits until the stub server has recorded a mail code for that address.
        waitUntil { server.qqMailCodeFor("12345@qq.com") != null }
        val code = server.qqMailCodeFor("12345@qq.com")!!
        // the first check of the code fails to connect; the same code typed again is checked anew
        offline {
            typeIntoField(1, code)
            waitForToast("网络异常，稍后重试")
        }
        // The field already holds the full code, and typing it again with typeInto would append,
        // so the text is replaced by all but the last character and the last one typed after it.
        // This hands the app the complete code again as a new edit.
        typeIntoField(1, code.dropLast(1), replace = true)
        typeIntoField(1, code.takeLast(1))
        waitUntil { !shows("绑定QQ邮箱") }
        assertEquals("12345", signatures().qq)

        tapIcon("预览图")
        waitForToast("保存成功")
        val saved = shadowOf(context.contentResolver).insertStatements.last().contentValues
        assertEquals("星空下的像素猫1-像素稀饭.png", saved.getAsString(MediaStore.Images.Media.DISPLAY_NAME))
    }

    @Test
    fun wrongQqCodeKeepsTheDialog() {
        openWarehouse()
        downloadUntilAskedToBind()
        tap("去绑定")
        typeIntoField(0, "67890")
        tap("发送验证码")
        waitUntil { server.qqMailCodeFor("67890@qq.com") != null }
        // Picks a code that cannot be the real one: "111111" if the real one is "000000", else
        // "000000".
        typeIntoField(1, if (server.qqMailCodeFor("67890@qq.com") == "000000") "111111" else "000000")
        // Fifty steps give the failed check time to come back before the dialog is checked.
        repeat(50) { step() }
        waitForText("绑定QQ邮箱")
        // The QQ stays empty because the wrong code bound nothing.
        assertEquals("", signatures().qq)
    }

    @Test
    fun signaturesSavedAreReadBack() {
        openWarehouse()
        tapIcon("设置")
        waitForText("署名设置")
        typeIntoField(0, "甲")
        typeIntoField(1, "乙丙")
        typeIntoField(2, "丁戊己庚")
        typeIntoField(3, "Pixel")
        tap("保存")
        // Polls the server until the saved four-character signature appears, since saving is
        // asynchronous.
        waitUntil { signatures().fourSignature == "丁戊己庚" }
        val saved = signatures()
        assertEquals(listOf("甲", "乙丙", "Pixel"), listOf(saved.singleSignature, saved.pairSignature, saved.enSignature))
        waitForText("乙丙")
    }

    @Test
    fun privacyPolicyAndAccountDeletionFromTheDrawer() {
        openWarehouse()
        // Kept to prove afterwards that the server no longer accepts this account's token.
        val token = TokenManager.getToken(context)!!
        tapIcon("设置")
        tap("更多设置")
        tap("隐私协议")
        waitForText("1 / 3")
        tap("返回")
        // the agreement page replaced the home screen, so the drawer opens again
        tapIcon("设置")
        tap("更多设置")
        tap("注销账号")
        // Deletion needs a second tap on the same entry, which this toast asks for.
        waitForToast("再按一次注销账号")
        tap("注销账号")
        tap("确认")
        waitForToast("注销成功")
        waitForText("手机号登录")
        TokenManager.saveToken(context, token)
        // The old token put back is answered with code "1000", so the deleted account's token is
        // refused.
        assertEquals("1000", runBlocking { ApiClient.apiService.getSignatureAndQQ().body()!!.code })
    }

    @Test
    fun logOutReturnsToLogin() {
        openWarehouse()
        tapIcon("设置")
        tap("退出登录")
        waitForText("手机号登录")
    }
}
