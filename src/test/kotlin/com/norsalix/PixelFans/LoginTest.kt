package com.norsalix.PixelFans

import com.mobile.auth.gatewayauth.PhoneNumberAuthHelper
import com.norsalix.PixelFans.utils.TokenManager
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import okhttp3.OkHttpClient
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import stubs.wechat.WeChatAppStandIn

class LoginTest : AppTestBase() {

    @Before
    fun installWeChat() {
        WeChatAppStandIn.install(context)
    }

    private fun waitForHome() = waitForText("搜索作品")

    /**
     * Types the phone, requests a code, waits for the sent toast, then types the code the stub
     * server generated for that number. button is the label of the final tap, which differs on the
     * binding screen.
     */
    private fun smsLogin(phone: String, button: String = "登录") {
        typeInto("手机号", phone)
        tap("获取验证码")
        waitForToast("验证码已发送")
        typeInto("验证码", server.smsCodeFor(phone)!!)
        tap(button)
    }

    @Test
    fun validTokenOpensHome() {
        loggedIn()
        launch()
        waitForHome()
        waitForText("星空下的像素猫")
    }

    @Test
    fun refusedTokenIsClearedAndLoginReturns() {
        val phone = loggedIn()
        // Makes the server refuse the token already stored, so the app's first authorised request
        // fails.
        server.revokeTokens(phone)
        launch()
        waitForText("手机号登录")
        // The refused token must have been removed from storage, not just ignored.
        assertNull(TokenManager.getToken(context))
    }

    @Test
    fun oneKeyLoginWithCarrierNumber() {
        val phone = newPhone()
        // Gives the simulated SIM a fresh number; AppTestBase clears it again before the next
        // test.
        PhoneNumberAuthHelper.simPhoneNumber = phone
        launch()
        agree()
        tap("本机号码一键登录")
        waitForToast("登录成功")
        waitForHome()
    }

    @Test
    fun oneKeyLoginWithoutSimFallsBackToSms() {
        // No SIM was set, so one-key login cannot run and the app must open the SMS screen.
        launch()
        agree()
        tap("本机号码一键登录")
        waitForText("手机号登录")
    }

    @Test
    fun smsLogin() {
        // OkHttp logs through java.util.logging on the JVM; a release build writes no phone or token there
        val logged = mutableListOf<String>()
        val log = object : Handler() {
            // Keeps every message OkHttp logs during the login so it can be searched afterwards.
            override fun publish(record: LogRecord) = synchronized(logged) { logged += record.message.orEmpty() }
            override fun flush() {}
            override fun close() {}
        }
        val okHttpLogger = Logger.getLogger(OkHttpClient::class.java.name).apply { addHandler(log) }
        val phone = newPhone()
        try {
            launch()
            agree()
            tap("其他手机号/账号登录")
            smsLogin(phone)
            waitForToast("登录成功")
            waitForHome()
        } finally {
            // Removes the handler even if a step fails, since the logger is global and would keep
            // collecting in later tests.
            okHttpLogger.removeHandler(log)
        }
        val token = TokenManager.getToken(context)!!
        // Fails if any logged line contains the phone or the stored token.
        assertFalse(synchronized(logged) { logged.any { phone in it || token in it } })
    }

    @Test
    fun wrongSmsCodeKeepsSmsScreen() {
        val phone = newPhone()
        launch()
        agree()
        tap("其他手机号/账号登录")
        typeInto("手机号", phone)
        tap("获取验证码")
        waitForToast("验证码已发送")
        // Chooses a code that cannot equal the real one: "111111" if the real code is "000000",
        // otherwise "000000".
        typeInto("验证码", if (server.smsCodeFor(phone) == "000000") "111111" else "000000")
        tap("登录")
        waitForToast("验证码错误")
        waitForText("手机号登录")
        assertNull(TokenManager.getToken(context))
    }

    @Test
    fun weChatLoginOfBoundAccount() {
        // A fresh open id per test, so binding state from earlier runs on the same server does not
        // apply.
        WeChatAppStandIn.openId = "wx_bound_" + newPhone()
        // Links this open id to an account before launch, so the login takes the bound-account
        // path.
        server.bindWeChat(WeChatAppStandIn.openId, newPhone())
        launch()
        agree()
        tapIcon("微信登录")
        waitUntil { WeChatAppStandIn.answerPending() > 0 }
        waitForToast("登录成功")
        waitForHome()
    }

    @Test
    fun weChatLoginOfNewAccountBindsPhoneThenLogsIn() {
        WeChatAppStandIn.openId = "wx_new_" + newPhone()
        launch()
        agree()
        tapIcon("微信登录")
        waitUntil { WeChatAppStandIn.answerPending() > 0 }
        waitForText("绑定手机号")
        // The binding screen asks for a phone and SMS code like the login screen, with a different
        // final button.
        smsLogin(newPhone(), button = "绑定并登录")
        waitForHome()
    }

    @Test
    fun code1000ReturnsToLogin() {
        val phone = loggedIn()
        launch()
        waitForHome()
        // Revoked after home has loaded, so the refusal arrives on the next request, made when the
        // community tab opens.
        server.revokeTokens(phone)
        tap("社区")
        waitForText("手机号登录")
        assertNull(TokenManager.getToken(context))
    }
}
