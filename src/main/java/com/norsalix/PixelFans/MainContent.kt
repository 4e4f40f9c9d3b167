/*
 * Holds the root page state and three helpers that turn state-reporting loaders into plain suspend
 * calls. MainContent creates every page flag once with remember and passes the same MutableState
 * objects to MainNavigation and to the force-logout and payment effects. A flag written by any of
 * them therefore redraws the navigation directly. The helpers at the end give each loader local or
 * throwaway state holders, call it, and read the values back after the call returns.
 */
package com.norsalix.PixelFans

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import com.norsalix.PixelFans.api.ApiClient
import com.norsalix.PixelFans.api.ShowProductInfoData
import com.norsalix.PixelFans.api.WeChatAuthData
import com.norsalix.PixelFans.utils.TokenManager

/**
 * 根路由：持有各页面的显示状态，启动强制登出、支付结果轮询与一键登录页预加载，页面切换交给 [MainNavigation]。
 */
@Composable
internal fun MainContent() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Home shows at once only when there is a stored token to check.
    val showHome = remember { mutableStateOf(TokenManager.hasToken(context)) }
    // Tab index 1 is also the tab every login path selects, so a fresh start and a fresh login
    // land on the same tab.
    val homeSelectedTab = remember { mutableStateOf(1) }
    val showSmsLogin = remember { mutableStateOf(false) }
    val showWebView = remember { mutableStateOf(false) }
    // Holds WeChat auth data between a WeChat login that found no bound phone and the SMS screen
    // that binds it; null when no binding is pending.
    val pendingWeChatAuth = remember { mutableStateOf<WeChatAuthData?>(null) }
    val smsLoginDefaultAgreed = remember { mutableStateOf(true) }
    val showProductDetail = remember { mutableStateOf(false) }
    val showConfirmOrder = remember { mutableStateOf(false) }
    val currentDetailProductId = remember { mutableStateOf<Int?>(null) }
    val selectedProductDetail = remember { mutableStateOf<ShowProductInfoData?>(null) }

    // Each LaunchedEffect runs in its own coroutine, keyed on Unit, so all three start once with
    // this composable and none waits for another to finish.
    LaunchedEffect(Unit) {
        watchForceLogout(context, showHome, showWebView, showSmsLogin, smsLoginDefaultAgreed)
    }
    LaunchedEffect(Unit) {
        pollPaymentResult(context, scope, showConfirmOrder, showProductDetail, currentDetailProductId, selectedProductDetail)
    }
    LaunchedEffect(Unit) {
        preloadOneKeyLoginPage(context)
    }

    MainNavigation(
        showHome, homeSelectedTab, showSmsLogin, showWebView, pendingWeChatAuth, smsLoginDefaultAgreed,
        showProductDetail, showConfirmOrder, currentDetailProductId, selectedProductDetail
    )
}

/** A stored token counts as valid when the backend answers an authenticated call with code "200". */
internal suspend fun isTokenValid(context: Context): Boolean {
    if (!TokenManager.hasToken(context)) return false
    return try {
        // A non-200 code, a missing body and a thrown request error all give false, so a start-up
        // with no network is treated the same as a rejected token.
        ApiClient.apiService.getSignatureAndQQ().body()?.code == "200"
    } catch (e: Exception) {
        false
    }
}

/** The product detail for [productId], or null when it cannot be loaded. */
internal suspend fun loadProductInfo(context: Context, productId: Int): ShowProductInfoData? {
    // loadProductDetail reports through a state holder, so a local one is filled by the call and
    // read back afterwards; it stays null when nothing was stored.
    val detail = mutableStateOf<ShowProductInfoData?>(null)
    loadProductDetail(productId, detail)
    return detail.value
}

/**
 * Exchanges a WeChat auth code through [weChatLogin]. A bound account saves its token and gives the
 * auth data with status "true"; an unbound one gives the data to bind on the SMS screen; failures give null.
 */
internal suspend fun requestWeChatLogin(context: Context, code: String): WeChatAuthData? {
    val loggedIn = mutableStateOf(false)
    val pendingAuth = mutableStateOf<WeChatAuthData?>(null)
    // The tab and the two inline Boolean states are throwaway; only the login flag and the pending
    // auth are read after the call.
    weChatLogin(code, context, loggedIn, mutableStateOf(1), mutableStateOf(false), mutableStateOf(false), pendingAuth)
    // Pending auth takes precedence over the login flag. An unbound account returns its data even
    // if loggedIn was set, a bound one with no pending data gets a WeChatAuthData with status
    // "true", and anything else gives null.
    return pendingAuth.value ?: if (loggedIn.value) WeChatAuthData(status = "true") else null
}
