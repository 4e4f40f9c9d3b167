/*
 * Chooses which top-level screen to show from shared MutableState flags and wires the login,
 * product and web page callbacks that change them. The flags come from MainContent and are bound
 * here as delegated locals. Writing one both redraws this function and is seen by the force-logout
 * and payment effects that hold the same objects. The screen order is fixed: a visible web page
 * covers everything, then the logged-in home with its product and order overlays, then the SMS or
 * one-key/WeChat login screens. Product pages open at once with list data and are filled in later
 * by a background detail load, guarded against stale results.
 */
package com.norsalix.PixelFans

import android.widget.Toast
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.norsalix.PixelFans.aliyun.AliyunOneKeyManager
import com.norsalix.PixelFans.api.ShowProductInfoData
import com.norsalix.PixelFans.api.WeChatAuthData
import com.norsalix.PixelFans.ui.screens.HomeScreen
import com.norsalix.PixelFans.ui.screens.LoginScreen
import com.norsalix.PixelFans.ui.screens.PdfViewScreen
import com.norsalix.PixelFans.ui.screens.SmsLoginScreen
import com.norsalix.PixelFans.ui.screens.WebViewScreen
import com.norsalix.PixelFans.utils.TokenManager
import com.norsalix.PixelFans.wechat.WeChatLoginManager
import kotlinx.coroutines.launch

/**
 * Every parameter is state owned by the caller; this function only writes their values, so the
 * caller and its effects keep seeing the current ones.
 */
@Composable
internal fun MainNavigation(
    showHome: MutableState<Boolean>,
    homeSelectedTab: MutableState<Int>,
    showSmsLogin: MutableState<Boolean>,
    showWebView: MutableState<Boolean>,
    pendingWeChatAuth: MutableState<WeChatAuthData?>,
    smsLoginDefaultAgreed: MutableState<Boolean>,
    showProductDetail: MutableState<Boolean>,
    showConfirmOrder: MutableState<Boolean>,
    currentDetailProductId: MutableState<Int?>,
    selectedProductDetail: MutableState<ShowProductInfoData?>
) {
    val context = LocalContext.current
    // Coroutines launched from these callbacks are cancelled when MainNavigation leaves
    // composition, and a result still pending at that point is dropped.
    val scope = rememberCoroutineScope()

    // === 微信授权数据 ===
    var wxAuthData by pendingWeChatAuth

    // === 控制登录方式：false = 微信，true = 短信 ===
    var showSms by showSmsLogin

    // === 短信登录页的协议是否默认勾选 ===
    var smsDefaultAgreed by smsLoginDefaultAgreed

    // === 已登录 → 显示主页 ===
    var isLoggedIn by showHome

    // === 控制底部导航当前选中项 ===
    var selectedNavIndex by homeSelectedTab

    // === 控制作品详情页、下单页显示 ===
    var showDetailPage by showProductDetail
    var showOrderPage by showConfirmOrder
    var productId by currentDetailProductId
    var productInfo by selectedProductDetail

    // WebView 全局显示控制
    var webViewUrl by remember { mutableStateOf("") }

    var webViewTitle by remember { mutableStateOf("") }
    var isWebViewVisible by showWebView

    // 启动时校验登录状态
    LaunchedEffect(Unit) {
        // Login state starts as true so the home screen shows at once. It is reset to the WeChat
        // login screen only when the stored token fails the check.
        if (!isTokenValid(context)) {
            // The WebView and SMS flags are reset as well, because either would otherwise outrank
            // or replace the login screen that a failed check should show.
            isLoggedIn = false
            isWebViewVisible = false
            showSms = false
            smsDefaultAgreed = true
        }
    }

    // 处理外部跳转到作品详情
    LaunchedEffect(Unit) {
        // Stops here when the context is not MainActivity or no product id is pending.
        val pendingId = (context as? MainActivity)?.consumePendingProductId() ?: return@LaunchedEffect
        // The order page is closed first because it draws above the product page and would
        // otherwise cover the newly opened product.
        showOrderPage = false
        productId = pendingId
        // Clear the previous product's data so the page opens empty instead of showing the wrong
        // product while this id loads.
        productInfo = null
        showDetailPage = true
        scope.launch {
            val detail = loadProductInfo(context, pendingId)
            // Same guard as the product clicks: drop the detail if the product changed or the page
            // closed before the load returned.
            if (detail != null && productId == pendingId && showDetailPage) {
                productInfo = detail
            }
        }
    }

    // 隐私政策 / 协议页
    val openWebPage = { url: String, title: String ->
        webViewUrl = url
        webViewTitle = title
        isWebViewVisible = true
    }
    // 登录成功 → 切换到主页
    val onLoginSuccess = {
        isLoggedIn = true
        selectedNavIndex = 1
        wxAuthData = null
    }

    // 微信登录
    val onWeChat = {
        (context as? MainActivity)?.let { activity ->
            WeChatLoginManager.startLogin(activity) { code, errorMsg ->
                if (code == null) {
                    // A null code with no message ends the flow silently, with no toast.
                    if (errorMsg != null) {
                        Toast.makeText(context, errorMsg, Toast.LENGTH_SHORT).show()
                    }
                    return@startLogin
                }
                // The code exchange is a network call, so it runs in the composition scope instead
                // of inside the SDK callback.
                scope.launch {
                    // 用授权码换取登录结果；未绑定手机号时转短信页绑定
                    val authData = requestWeChatLogin(context, code) ?: return@launch
                    // The code exchange alone does not log in. A stored token means the account is
                    // already bound. Otherwise the auth data is kept and passed to the SMS screen
                    // for phone binding.
                    if (TokenManager.hasToken(context)) {
                        // Clearing pending auth keeps old WeChat ids from being passed to the SMS
                        // screen after a later logout.
                        wxAuthData = null
                        selectedNavIndex = 1
                        isLoggedIn = true
                    } else {
                        wxAuthData = authData
                        // The WebView takes priority over every other screen, so it has to be
                        // hidden or the SMS screen would stay covered.
                        isWebViewVisible = false
                        showSms = true
                    }
                }
            }
        }
        Unit
    }
    // 一键登录
    val onOneKeyLogin = {
        scope.launch {
            // Any one-key failure falls back to the SMS screen instead of showing an error.
            if (AliyunOneKeyManager.login(context)) {
                // The web page is hidden so that the home screen, next in priority, is what
                // appears.
                isWebViewVisible = false
                selectedNavIndex = 1
                isLoggedIn = true
            } else {
                showSms = true
            }
        }
        Unit
    }

    // === 优先级：WebView > 主页面 > 登录页 ===

    if (isWebViewVisible) {

        // WebView 浮在最上层（包括登录页）

        if (webViewUrl.endsWith(".pdf", ignoreCase = true)) {

            // Only URLs whose final characters are ".pdf", in any case, go to the PDF viewer. A
            // query string after the extension sends the URL to the WebView.
            PdfViewScreen(url = webViewUrl, title = webViewTitle, onClose = { isWebViewVisible = false })

        } else {

            WebViewScreen(url = webViewUrl, title = webViewTitle, onClose = { isWebViewVisible = false })

        }

    } else if (isLoggedIn) {

        // 已登录 → 显示主页面
        Box(modifier = Modifier.fillMaxSize()) {

            // Logout only clears the token and sets the force-logout mark; this callback changes
            // no screen flag itself.
            HomeScreen(
                onLogout = {
                    // 清除 Token + 标记强制登出
                    TokenManager.clearToken(context)
                    TokenManager.markForceLogout(context)
                },
                onProductClick = { product ->

                    // 直接使用 directProductList 的完整数据，构建 ShowProductInfoData
                    product.id?.let { id ->
                        productId = id
                        // The detail page opens at once with the list item's fields, so the title
                        // and cover show while the full detail loads.
                        productInfo = ShowProductInfoData(
                            id = id,
                            artistId = product.artistId,
                            artistName = product.artistVo?.artistName,
                            artistAvatarUrl = product.artistVo?.artistAvatarUrl,
                            userId = product.userId,
                            title = product.title,
                            onePrice = product.onePrice,
                            collectd = product.collectd,
                            collectCount = product.collectCount,
                            viewCount = product.viewCount,
                            buyCount = product.buyCount,
                            exclusive = product.exclusive,
                            upTime = product.upTime,
                            coverUrl = product.coverUrl
                        )
                        showDetailPage = true
                        scope.launch {
                            // 后台补全作品详情
                            val detail = loadProductInfo(context, id)
                            // The detail load can finish after the user has opened another product
                            // or closed the page. Only apply it while the same id is still shown,
                            // so a slower, older response never replaces newer data.
                            if (detail != null && productId == id && showDetailPage) {
                                productInfo = detail
                            }
                        }
                    }
                }, onBannerOrWarehouseProductClick = { product ->

                    // 直接使用 directProductList 的完整数据，构建 ShowProductInfoData
                    product.id?.let { id ->
                        productId = id
                        // Prefills from the banner or warehouse item the same way as the main list
                        // click, then completes it in the background.
                        productInfo = ShowProductInfoData(
                            id = id,
                            artistId = product.artistId,
                            artistName = product.artistVo?.artistName,
                            artistAvatarUrl = product.artistVo?.artistAvatarUrl,
                            userId = product.userId,
                            title = product.title,
                            onePrice = product.onePrice,
                            collectd = product.collectd,
                            collectCount = product.collectCount,
                            viewCount = product.viewCount,
                            buyCount = product.buyCount,
                            exclusive = product.exclusive,
                            upTime = product.upTime
                        )
                        showDetailPage = true
                        scope.launch {
                            // 后台补全作品详情
                            val detail = loadProductInfo(context, id)
                            // Same guard as the main product click: drop the detail if the product
                            // changed or the page closed before the load returned.
                            if (detail != null && productId == id && showDetailPage) {
                                productInfo = detail
                            }
                        }
                    }
                },
                onWebClick = { url, title ->
                    webViewUrl = url
                    webViewTitle = title
                    isWebViewVisible = true
                },
                selectedTab = selectedNavIndex,
                onTabSelect = { selectedNavIndex = it }
            )
            // Children of the Box draw in order: home, then product page, then order page. This
            // keeps the order page above the product page that opens it.
            AnimatedVisibility(


                visible = showDetailPage,
                enter = slideInHorizontally(animationSpec = tween(300)) {
                    // An initial offset equal to the full width makes the page slide in from the
                    // right edge.
                    it
                },
                exit = slideOutHorizontally(animationSpec = tween(300)) { it }) {
                // The overlay receives the state objects rather than their values, so closing it
                // or opening the order page writes straight into the flags read here.
                ProductDetailOverlay(selectedProductDetail, showProductDetail, showConfirmOrder)
            }

            // 下单页
            AnimatedVisibility(
                visible = showOrderPage,
                enter = slideInHorizontally(animationSpec = tween(300)) { it },
                exit = slideOutHorizontally(animationSpec = tween(300)) { it }) {
                // Reads the same product state as the detail page, so the order is built for the
                // product that page is showing.
                ConfirmOrderOverlay(selectedProductDetail, showConfirmOrder)
            }

        }
    } else {

        // 短信登录页
        if (showSms) {

            // The three WeChat ids are null unless a WeChat login left pending auth data that has
            // not been cleared by a later login.
            SmsLoginScreen(

                defaultAgreed = smsDefaultAgreed,

                onLoginSuccess = onLoginSuccess,

                goPrivacyPolicy = openWebPage,

                onBack = {
                    // 可用一键登录时回到登录页，否则退到后台
                    if (AliyunOneKeyManager.canUseOneKeyLogin(context)) {
                        // Goes back to the one-key/WeChat login screen. Without one-key support,
                        // the app moves to the background instead, so the user is not sent to an
                        // unusable screen.
                        showSms = false
                    } else {
                        (context as? MainActivity)?.moveTaskToBack(false)
                    }
                },

                onWeChatLogin = onWeChat,

                unionId = wxAuthData?.unionId,

                wxToken = wxAuthData?.wxToken,

                openId = wxAuthData?.openId,

                )

        } else {

            // 检测一键登录环境
            LaunchedEffect(Unit) {
                // Keyed on Unit, but this branch leaves composition whenever SMS login or home is
                // shown. The check runs again each time the login screen returns.
                AliyunOneKeyManager.checkStatusOnce(context)
            }

            // Choosing another login method always resets the agreement box to checked, whatever
            // value the previous path left.
            LoginScreen(onLoginClick = onOneKeyLogin, onOtherLoginClick = {
                // 切换到短信登录
                smsDefaultAgreed = true
                showSms = true
            }, onWeChatLoginClick = onWeChat, onAgreementClick = openWebPage

            )

        }

    }


}
