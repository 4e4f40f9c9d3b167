package com.norsalix.PixelFans

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.norsalix.PixelFans.api.ApiClient
import com.norsalix.PixelFans.api.LoginBySmsRequest
import com.norsalix.PixelFans.api.RecommendPageRequest
import com.norsalix.PixelFans.api.SendSmsRequest
import com.norsalix.PixelFans.utils.TokenManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.server.StubServer

/** The app's own Retrofit client against the stub backend. */
@RunWith(RobolectricTestRunner::class)
class BackendApiTest {
    private val server = StubServer.shared()
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val phone = "137%08d".format(System.nanoTime() % 100_000_000)

    @Before
    fun initClient() {
        ApiClient.init(context)
    }

    @Test
    fun smsLoginThenStorePage() = runBlocking {
        val api = ApiClient.apiService
        assertEquals(200, api.sendSmsCode(SendSmsRequest(phone)).body()?.code)
        val login = api.loginBySms(LoginBySmsRequest(phone, server.smsCodeFor(phone)!!)).body()!!
        assertEquals("200", login.code)
        TokenManager.saveToken(context, login.data!!)

        val page = api.getRecommendPage(RecommendPageRequest(tag = "推荐")).body()!!
        assertEquals("200", page.code)
        assertEquals(10, page.data?.list?.size)
        assertNotNull(page.data?.list?.first()?.title)
    }

    @Test
    fun wrongSmsCodeIsRefused() = runBlocking {
        val api = ApiClient.apiService
        api.sendSmsCode(SendSmsRequest(phone))
        val wrong = if (server.smsCodeFor(phone) == "000000") "111111" else "000000"
        val login = api.loginBySms(LoginBySmsRequest(phone, wrong)).body()!!
        assertEquals("500", login.code)
        assertEquals("验证码错误", login.msg)
    }
}
