/*
 * Shows the message tab. It logs into the IM service once on entry and keeps the conversation list
 * in Compose state. The list reloads on three triggers: a successful login, the IM manager's
 * conversation-change callback, and every ON_RESUME after login has succeeded. loginState decides
 * whether a single hint row or the conversation rows appear. Tapping a one-to-one conversation
 * goes through ConversationClickAction to onOpenChat. All reloads run in the composition's
 * coroutine scope.
 */
package com.norsalix.PixelFans.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.norsalix.PixelFans.im.ImConversationUiModel
import com.norsalix.PixelFans.im.ImLoginState
import com.norsalix.PixelFans.im.TencentImManager
import kotlinx.coroutines.launch

/**
 * 消息：登录 IM 后显示会话列表（官方会话置顶），点击单聊会话交给 onOpenChat(对端 userId, 标题)。
 */
@Composable
internal fun MessageTab(onOpenChat: (peerUserId: String, title: String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val lifecycleOwner = LocalLifecycleOwner.current
    // Kept as the MutableState object rather than a delegated var, so the same holder can be
    // passed to loadMessageConversations and MessageTabItemContent.
    val imConversations = remember { mutableStateOf<List<ImConversationUiModel>>(emptyList()) }
    // null means the login attempt has not finished yet and maps to the "connecting" hint below.
    var loginState by remember { mutableStateOf<ImLoginState?>(null) }

    // Keyed on Unit, so login runs once per entry into composition. The list is loaded only when
    // the result is Success; otherwise it stays empty.
    LaunchedEffect(Unit) {
        val state = TencentImManager.ensureLoginForCurrentUser(context)
        loginState = state
        if (state == ImLoginState.Success) loadMessageConversations(imConversations)
    }
    // 会话变化时刷新列表
    DisposableEffect(Unit) {
        // The callback launches into this composable's scope. DisposableEffect must end with a
        // dispose result, and the object on the next line is what Compose invokes when the tab
        // leaves composition.
        TencentImManager.setConversationUiRefreshCallback {
            scope.launch { loadMessageConversations(imConversations) }
        }
        ConversationUiRefreshDisposable()
    }
    // 回到前台时刷新列表
    DisposableEffect(lifecycleOwner) {
        // The lambda reads loginState when the event arrives, not when it was created. Resumes
        // before login succeeds do nothing, and later ones reload.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && loginState == ImLoginState.Success) {
                scope.launch { loadMessageConversations(imConversations) }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        LifecycleObserverDisposable(lifecycleOwner, observer)
    }

    // A null title falls back to the peer id, e.g. peer "u42" with no title opens a chat titled
    // "u42". The action is built and invoked at once.
    val onOpenC2cChat: (ImConversationUiModel, android.content.Context) -> Unit = { conversation, ctx ->
        ConversationClickAction(conversation, { peerUserId, title -> onOpenChat(peerUserId, title ?: peerUserId) }, ctx)()
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
    ) {
        Text(
            text = "消息",
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
            color = Color(0xFF333333),
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold
        )
        LazyColumn(modifier = Modifier.fillMaxSize()) {
            when (val state = loginState) {
                null -> item { MessageTabHint("正在连接消息服务…") }
                ImLoginState.NotConfigured -> item { MessageTabHint("消息服务未配置，暂时无法使用消息功能") }
                ImLoginState.SkippedNoAppToken -> item { MessageTabHint("请先登录") }
                is ImLoginState.Failed -> item { MessageTabHint("消息服务登录失败：${state.message}") }
                ImLoginState.Success -> {
                    // Upcast to List<Any> for the key and content-type helpers, whose key lambda
                    // casts each item back. conversationId must be unique in the list because
                    // LazyColumn rejects duplicate keys.
                    val items: List<Any> = imConversations.value
                    items(
                        count = items.size,
                        key = MessageTabItemKey({ _, item -> (item as ImConversationUiModel).conversationId }, items),
                        contentType = MessageTabItemContentType(items)
                    ) { index ->
                        MessageTabItemContent(imConversations.value, onOpenC2cChat, context, imConversations)(this, index)
                    }
                }
            }
        }
    }
}
