/*
 * Checks that a launch without a stored token shows the login screen.
 */
package com.norsalix.PixelFans

import org.junit.Test

class StartupTest : AppTestBase() {

    @Test
    fun withoutTokenShowsLoginScreen() {
        launch()
        waitForText("欢迎来到像素稀饭")
        waitForText("其他手机号/账号登录")
    }
}
