/*
 * Builds the home screen: a tab content area above a four-item bottom bar, a full-screen
 * one-to-one chat overlay, and the body of a confirmation dialog for the account request sent
 * through userLogOut. HomeScreen does not own the tab index. It renders the branch for selectedTab
 * and reports bar taps through onTabSelect, so the caller must pass the new index back in. Opening
 * a chat from MessageTab stores a peer/title pair in local state, and ImC2cChatOverlay is drawn
 * over everything until its dismiss callback clears that pair. The dialog body shares three
 * MutableState flags with its caller: it closes the dialog, raises and lowers a blocking-loading
 * flag around the request, and closes the drawer on success.
 */
package com.norsalix.PixelFans.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.google.gson.JsonObject
import com.norsalix.PixelFans.R
import com.norsalix.PixelFans.api.ApiClient
import com.norsalix.PixelFans.api.DirectProductItem
import com.norsalix.PixelFans.ui.im.ImC2cChatOverlay
import com.norsalix.PixelFans.ui.theme.primaryColor
import com.norsalix.PixelFans.utils.TokenManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * This is only the dialog body; the caller owns the three flags and decides where the body is
 * shown. On success it clears the stored token and marks a forced logout, but it calls no
 * navigation callback itself.
 */
@Composable
fun ColumnScope.LogOutConfirmContent(
    scope: CoroutineScope,
    context: Context,
    showLogOutConfirmDialog: MutableState<Boolean>,
    warehouseBlockingLoading: MutableState<Boolean>,
    showDrawer: MutableState<Boolean>,
) {
    // Width is capped at 260dp before the 16dp side padding, so the content is at most 228dp wide.
    // After the 8dp gap, each of the two weighted buttons gets at most 110dp.
    Column(
        modifier = Modifier
            .widthIn(max = 260.dp)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "提示",
            modifier = Modifier.fillMaxWidth(),
            color = Color(0xFF333333),
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center
        )
        Spacer(modifier = Modifier.height(10.dp))
        Text(
            text = "点击确认将立即注销此账号\n(所有数据不可恢复且不可登录)",
            modifier = Modifier.fillMaxWidth(),
            color = Color(0xFF666666),
            fontSize = 13.sp,
            textAlign = TextAlign.Center
        )
        Spacer(modifier = Modifier.height(14.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Cancel only hides the dialog; it sends nothing and leaves the loading flag alone.
            Button(
                onClick = { showLogOutConfirmDialog.value = false },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(20.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color(0xFFF2F2F2),
                    contentColor = Color(0xFF666666)
                ),
                contentPadding = PaddingValues(horizontal = 0.dp, vertical = 6.dp)
            ) {
                Text(text = "取消", modifier = Modifier.fillMaxWidth(), maxLines = 1, textAlign = TextAlign.Center)
            }
            Button(
                onClick = fun() {
                    // Ignore repeated taps while a request is in flight
                    if (warehouseBlockingLoading.value) return
                    // The dialog is hidden and the flag is raised synchronously, before the
                    // coroutine starts, so a second tap in the same frame already hits the guard
                    // above.
                    showLogOutConfirmDialog.value = false
                    warehouseBlockingLoading.value = true
                    scope.launch {
                        try {
                            // The request body is an empty JSON object; nothing about the account
                            // is put into it here.
                            val response = ApiClient.apiService.userLogOut(JsonObject())
                            // A non-2xx response is treated like a missing body. For example, HTTP
                            // 500 gives body null, so the else branch shows the generic failure
                            // text because there is no msg to read.
                            val body = if (response.isSuccessful) response.body() else null
                            // Success needs both the string code "200" and the exact success text
                            // in data. A "200" code with any other data value falls to the else
                            // branch and shows the server's msg.
                            if (body?.code == "200" && body.data == "注销成功") {
                                Toast.makeText(context, "注销成功", Toast.LENGTH_SHORT).show()
                                // Local session state changes only on this path; on any refusal or
                                // exception the token stays in place.
                                TokenManager.clearToken(context)
                                TokenManager.markForceLogout(context)
                                showDrawer.value = false
                            } else {
                                Toast.makeText(
                                    context,
                                    body?.msg ?: "注销失败",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        } catch (e: Exception) {
                            // Network and parsing errors end here with the same generic text, so
                            // they look the same as a server refusal that carries no msg.
                            Toast.makeText(context, "注销失败", Toast.LENGTH_SHORT).show()
                        } finally {
                            // This runs on success, refusal and exception alike, so the loading
                            // flag, and with it the repeated-tap guard, is always reset.
                            warehouseBlockingLoading.value = false
                        }
                    }
                },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(20.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = primaryColor,
                    contentColor = Color.White
                ),
                contentPadding = PaddingValues(horizontal = 0.dp, vertical = 6.dp)
            ) {
                Text(text = "确认", maxLines = 1, textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth())
            }
        }
    }
}

/**
 * 主页：社区、商城、消息、我的四个标签页（selectedTab 为 0..3）与底部导航。
 * 商城与仓库的作品点击交给 onProductClick / onBannerOrWarehouseProductClick，协议页交给 onWebClick(url, title)。
 */
@Composable
fun HomeScreen(
    onLogout: () -> Unit,
    onProductClick: (DirectProductItem) -> Unit,
    onBannerOrWarehouseProductClick: (DirectProductItem) -> Unit,
    onWebClick: (url: String, title: String) -> Unit,
    selectedTab: Int,
    onTabSelect: (Int) -> Unit,
) {
    // 打开的单聊：对端 userId 与标题；聊天页盖住整个主页
    var openChat by remember { mutableStateOf<Pair<String, String>?>(null) }
    // Box stacks its children in declaration order, so the chat overlay declared after the Column
    // is drawn on top of both the tabs and the bottom bar.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFFF7F7F7))
    ) {
        Column(modifier = Modifier.fillMaxSize()) {
            // weight(1f) gives the tab content all the height left after the bottom bar. Only this
            // area pads for the status bar, while the bar pads for the navigation bar itself.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .statusBarsPadding()
            ) {
                // Any value other than 0, 1 or 2 shows MeTab. The bar highlights by exact index,
                // so for example selectedTab 5 shows MeTab with no bar item highlighted.
                when (selectedTab) {
                    0 -> CommunityTab()
                    // Store products and banners go to different callbacks, while MeTab reuses the
                    // banner/warehouse callback for its product clicks.
                    1 -> StoreTab(onProductClick = onProductClick, onBannerClick = onBannerOrWarehouseProductClick)
                    2 -> MessageTab(onOpenChat = { peerUserId, title -> openChat = peerUserId to title })
                    else -> MeTab(onLogout = onLogout, onProductClick = onBannerOrWarehouseProductClick, onWebClick = onWebClick)
                }
            }
            HomeBottomBar(selectedTab, onTabSelect)
        }
        // openChat is held with remember rather than saveable state, so an open chat is dropped if
        // this composition is recreated.
        openChat?.let { (peerUserId, title) ->
            ImC2cChatOverlay(peerUserId = peerUserId, title = title, onDismiss = { openChat = null })
        }
    }
}

/** 底部导航：标签名与选中 / 未选中图标 */
private val homeTabs = listOf(
    Triple("社区", R.drawable.ic_home_selected, R.drawable.ic_home_unselected),
    Triple("商城", R.drawable.ic_shop_selected, R.drawable.ic_shop_unselected),
    Triple("消息", R.drawable.ic_message_selected, R.drawable.ic_message_unselected),
    Triple("我的", R.drawable.ic_mine_selected, R.drawable.ic_mine_unselected),
)

@Composable
private fun HomeBottomBar(selectedTab: Int, onTabSelect: (Int) -> Unit) {
    // Modifier order matters here: navigationBarsPadding is applied outside height(56.dp), so the
    // row is 56dp plus the inset. For example, with a 24dp navigation bar the row is 80dp tall and
    // the items keep their 56dp.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color.White)
            .navigationBarsPadding()
            .height(56.dp)
    ) {
        // Destructuring follows the Triple order in homeTabs (label, selected icon, unselected
        // icon), and list position is the tab index. homeTabs must therefore stay in the same
        // order as the when branches in HomeScreen.
        homeTabs.forEachIndexed { index, (label, selectedIcon, icon) ->
            val selected = index == selectedTab
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight()
                    .clickable { onTabSelect(index) },
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                Image(
                    painter = painterResource(if (selected) selectedIcon else icon),
                    contentDescription = null,
                    modifier = Modifier.size(24.dp)
                )
                // Selection is shown twice, by the icon swap and by the label colour, both driven
                // by the same selected flag.
                Text(text = label, fontSize = 11.sp, color = if (selected) primaryColor else Color(0xFF999999))
            }
        }
    }
}
