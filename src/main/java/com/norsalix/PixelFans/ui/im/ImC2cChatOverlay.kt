/*
 * Shows a full-screen one-to-one chat on top of other content: a top bar with the title and a back
 * arrow, a list of message bubbles, and a bottom bar with an attach menu, a multi-line field and a
 * send button. History is loaded from TencentImManager when the peer is set. It is loaded again in
 * full whenever the SDK reports a message from that peer or a send succeeds, so messages are never
 * appended one by one. Each load replaces the list, which triggers scrolling to the bottom and
 * decides which bubbles type their text in through ChatBubble. Sends go through sendV2C2cText.
 */
package com.norsalix.PixelFans.ui.im

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsFocusedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.displayCutout
import androidx.compose.foundation.layout.exclude
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScaffoldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.norsalix.PixelFans.R
import com.norsalix.PixelFans.im.ImChatMessageLine
import com.norsalix.PixelFans.im.TencentImManager
import com.norsalix.PixelFans.ui.theme.primaryColor
import com.tencent.imsdk.v2.V2TIMAdvancedMsgListener
import com.tencent.imsdk.v2.V2TIMManager
import com.tencent.imsdk.v2.V2TIMMessage

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Accent colour for the cursor, the icons, the spinner and the user's own bubbles. It is the app's
 * primaryColor under a local name.
 */
internal val ImThemePink = primaryColor
/**
 * Minimum height shared by the text field and its decoration box, so the bar does not shrink below
 * it when the field is empty.
 */
internal val ImInputBarMinHeight = 56.dp

/**
 * Full-screen chat with peerUserId. Here title only fills the top bar, and onDismiss runs on both
 * the back arrow and the system back gesture. Removing the overlay from composition disposes the
 * SDK listener registered below.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ImC2cChatOverlay(
    peerUserId: String,
    title: String,
    onDismiss: () -> Unit,
) {
    // Intercepts system back while the overlay is composed, so back closes the chat instead of
    // reaching the screen underneath.
    BackHandler(onBack = onDismiss)
    val context = LocalContext.current
    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current
    val scope = rememberCoroutineScope()
    var messages by remember { mutableStateOf<List<ImChatMessageLine>>(emptyList()) }
    var input by remember { mutableStateOf("") }
    var attachMenuExpanded by remember { mutableStateOf(false) }
    // Starts true so the spinner shows before the first load has finished.
    var loading by remember { mutableStateOf(true) }
    val listState = rememberLazyListState()
    // IDs listed here are bubbles that should not type in. A bubble animates only when its ID is
    // missing at the moment it is first composed, because ChatBubble remembers its typed count per
    // ID.
    val animatedMessageIds = remember { mutableStateListOf<String>() }
    val typedCharsByMessageId = remember { mutableStateMapOf<String, Int>() }
    var historyReady by remember { mutableStateOf(false) }
    val inputInteractionSource = remember { MutableInteractionSource() }
    val isInputFocused by inputInteractionSource.collectIsFocusedAsState()
    val density = LocalDensity.current

    // Starts a new coroutine on each call that replaces the whole list with the stored history and
    // then jumps to the last item. Calls can overlap, for example when a new message arrives
    // during a send. Each call assigns messages when it finishes, so the last one to finish wins.
    fun reloadHistory() {
        scope.launch {
            loading = true
            messages = TencentImManager.loadC2cHistory(peerUserId)
            loading = false
            if (messages.isNotEmpty()) {
                listState.scrollToItem(messages.size - 1)
            }
        }
    }

    // Marks the conversation read before the first load. If peerUserId changes, it marks the new
    // peer read and restarts the load.
    LaunchedEffect(peerUserId) {
        TencentImManager.markC2cRead(peerUserId)
        reloadHistory()
    }

    DisposableEffect(peerUserId) {
        // Filters SDK callbacks to messages from this peer. Null messages and messages from anyone
        // else are ignored, and a match triggers a full reload rather than inserting msg.
        val listener =
            object : V2TIMAdvancedMsgListener() {
                override fun onRecvNewMessage(msg: V2TIMMessage?) {
                    if (msg == null) return
                    if (msg.userID != peerUserId) return
                    reloadHistory()
                }
            }
        V2TIMManager.getMessageManager().addAdvancedMsgListener(listener)
        // Removes the same listener instance on dispose or on a peer change, so no callback
        // reloads into a chat that is gone.
        onDispose { V2TIMManager.getMessageManager().removeAdvancedMsgListener(listener) }
    }

    // Keyed on the size and the last ID, so it reruns when a message is added at the end or the
    // last one is replaced, but not when an earlier message changes. Example: 10 messages are
    // loaded, then one arrives. Size 11 and a new last ID rerun the effect, the new ID is recorded
    // and the list jumps to index 10.
    LaunchedEffect(messages.size, messages.lastOrNull()?.msgId) {
        // An empty list has no scroll target, and historyReady stays false until real messages
        // arrive.
        if (messages.isEmpty()) return@LaunchedEffect
        if (!historyReady) {
            // Messages present on the first load count as already shown
            animatedMessageIds.clear()
            animatedMessageIds.addAll(messages.map { it.msgId })
            historyReady = true
        } else {
            // After the first load, only the newest message is recorded. Recording it after the
            // bubble's first composition does not stop its typing, since ChatBubble keeps its own
            // count.
            val lastId = messages.last().msgId
            if (lastId !in animatedMessageIds) {
                animatedMessageIds.add(lastId)
            }
        }
        listState.scrollToItem(messages.size - 1)
    }

    // Focusing the field scrolls to the newest message after waiting 120 ms, so the jump comes
    // after the keyboard has started to change the layout.
    LaunchedEffect(isInputFocused) {
        if (isInputFocused && messages.isNotEmpty()) {
            delay(120)
            listState.scrollToItem(messages.size - 1)
        }
    }

    // Read during composition, so each change of the keyboard's bottom inset recomposes and
    // restarts the effect below. While the keyboard is open (inset above 0 px), a new message or
    // an inset change scrolls to the end after 80 ms.
    val imeBottomPx = WindowInsets.ime.getBottom(density)
    LaunchedEffect(imeBottomPx, messages.size) {
        if (imeBottomPx > 0 && messages.isNotEmpty()) {
            delay(80)
            listState.scrollToItem(messages.size - 1)
        }
    }

    // Opaque white layer with zIndex 22, so it draws above its siblings. A tap that no child
    // consumes hides the keyboard and clears focus.
    Box(
        modifier =
            Modifier
                .fillMaxSize()
                .zIndex(22f)
                .background(Color.White)
                .pointerInput(Unit) {
                    detectTapGestures(
                        onTap = {
                            keyboardController?.hide()
                            focusManager.clearFocus()
                        }
                    )
                },
    ) {
        // Side cutout insets pad the whole scaffold. contentWindowInsets excludes the IME, so the
        // keyboard height is not added to the list's padding.
        Scaffold(
            modifier =
                Modifier
                    .fillMaxSize()
                    .windowInsetsPadding(
                        WindowInsets.displayCutout.only(WindowInsetsSides.Horizontal)
                    ),
            topBar = {
                TopAppBar(
                    title = {
                        Text(
                            text = title,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                            style = MaterialTheme.typography.titleMedium,
                        )
                    },
                    navigationIcon = {
                        IconButton(onClick = onDismiss) { Icon(Icons.AutoMirrored.Filled.ArrowBack, null) }
                    },
                    colors = TopAppBarDefaults.topAppBarColors(
                        containerColor = Color.White,
                        titleContentColor = Color(0xFF333333),
                    ),
                )
            },
            bottomBar = {
                Surface(
                    color = Color.White,
                    tonalElevation = 0.dp,
                    shadowElevation = 6.dp,
                    border = BorderStroke(1.dp, Color(0xFFE8ECF1)),
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Row(
                        modifier =
                            Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 8.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Box {
                            // Opens the attach menu, which is anchored to the enclosing Box.
                            IconButton(
                                onClick = { attachMenuExpanded = true },
                                modifier =
                                    Modifier
                                        .size(36.dp)
                                        .background(Color.Transparent, CircleShape),
                            ) {
                                Icon(Icons.Default.Add, stringResource(R.string.im_c2c_more), tint = ImThemePink)
                            }
                            DropdownMenu(
                                expanded = attachMenuExpanded,
                                onDismissRequest = { attachMenuExpanded = false },
                            ) {
                                // Each entry only closes the menu and shows a short toast of its
                                // own label joined to the im_attach_stub string with " · ".
                                listOf(
                                    R.string.im_attach_photo,
                                    R.string.im_attach_camera,
                                    R.string.im_attach_file,
                                    R.string.im_attach_location,
                                    R.string.im_attach_voice,
                                    R.string.im_attach_group_sign_in,
                                ).forEach { resId ->
                                    DropdownMenuItem(
                                        text = { Text(stringResource(resId)) },
                                        onClick = {
                                            attachMenuExpanded = false
                                            Toast
                                                .makeText(
                                                    context,
                                                    context.getString(resId) + " · " +
                                                        context.getString(R.string.im_attach_stub),
                                                    Toast.LENGTH_SHORT,
                                                )
                                                .show()
                                        },
                                    )
                                }
                            }
                        }
                        // Grows from one line up to 4 lines, then scrolls inside. Its interaction
                        // source feeds isInputFocused for the focus scroll effect above.
                        BasicTextField(
                            value = input,
                            onValueChange = { input = it },
                            modifier =
                                Modifier
                                    .fillMaxWidth()
                                    .weight(1f)
                                    .padding(horizontal = 8.dp)
                                    .heightIn(min = ImInputBarMinHeight),
                            interactionSource = inputInteractionSource,
                            cursorBrush = SolidColor(ImThemePink),
                            textStyle = MaterialTheme.typography.bodyLarge.copy(color = Color(0xFF0F1419)),
                            singleLine = false,
                            maxLines = 4,
                            decorationBox = { innerTextField ->
                                Box(
                                    modifier =
                                        Modifier
                                            .fillMaxWidth()
                                            .heightIn(min = ImInputBarMinHeight)
                                            .background(Color.White, RoundedCornerShape(8.dp))
                                            .padding(horizontal = 10.dp, vertical = 10.dp),
                                    contentAlignment = Alignment.CenterStart,
                                ) {
                                    // The hint is drawn in the same Box as the inner text field,
                                    // so it appears only while input is empty.
                                    if (input.isEmpty()) {
                                        Text(
                                            text = stringResource(R.string.im_c2c_say_something),
                                            style = MaterialTheme.typography.bodyMedium,
                                            color = Color(0xFF9AA0A6),
                                        )
                                    }
                                    innerTextField()
                                }
                            },
                        )
                        IconButton(
                            onClick = {
                                val text = input.trim()
                                if (text.isEmpty()) return@IconButton
                                scope.launch {
                                    // Suspends inside the remembered scope, so leaving the
                                    // composition cancels the coroutine waiting on the result.
                                    val sent = sendV2C2cText(peerUserId, text)
                                    if (sent.isValid) {
                                        // On success the field is cleared and history is reloaded,
                                        // so the sent message appears from the stored history
                                        // rather than being added locally.
                                        input = ""
                                        reloadHistory()
                                    } else {
                                        val errMsg =
                                            sent.text.ifBlank {
                                                context.getString(R.string.im_c2c_send_failed)
                                            }
                                        Toast.makeText(context, errMsg, Toast.LENGTH_LONG).show()
                                    }
                                }
                            },
                            modifier =
                                Modifier
                                    .size(36.dp)
                                    .background(Color.Transparent, CircleShape),
                        ) {
                            Icon(Icons.Default.Send, stringResource(R.string.im_c2c_send_msg), tint = ImThemePink)
                        }
                    }
                }
            },
            containerColor = Color.White,
            contentWindowInsets = ScaffoldDefaults.contentWindowInsets.exclude(WindowInsets.ime),
        ) { inner ->
            Box(
                modifier =
                    Modifier
                        .fillMaxSize()
                        .padding(inner),
            ) {
                // Shows only while the list is still empty, so reloading an open chat does not
                // flash the spinner over existing messages.
                if (loading && messages.isEmpty()) {
                    CircularProgressIndicator(
                        modifier = Modifier.align(Alignment.Center),
                        color = ImThemePink,
                    )
                }
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    state = listState,
                    contentPadding = PaddingValues(horizontal = 12.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Keyed by msgId, so per-item remembered state such as ChatBubble's typed
                    // count follows its message across reloads. Two messages with the same msgId
                    // would make the lazy list throw.
                    items(messages, key = { it.msgId }) { msg ->
                        val animateType = msg.msgId !in animatedMessageIds
                        val bubbleMessage =
                            remember(msg.msgId, msg.text) {
                                // Turns each literal backslash followed by the letter n into a
                                // real line break. Example: the 4-character text a, backslash, n,
                                // b becomes the 3 characters a, newline, b. The result is
                                // remembered per ID and text, so it is rebuilt only when either
                                // changes.
                                msg.copy(text = msg.text.replace("\\n", "\n"))
                            }
                        val content =
                            @Composable {
                                ChatBubble(msg = bubbleMessage, animateType = animateType)
                            }
                        // The user's own messages sit at the right with no avatar. Others sit at
                        // the left after a 44 dp framed avatar image.
                        if (msg.isSelf) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.End,
                            ) {
                                content()
                            }
                        } else {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.Top,
                            ) {
                                Box(
                                    modifier =
                                        Modifier
                                            .padding(end = 6.dp)
                                            .size(44.dp)
                                            .background(Color.White, RoundedCornerShape(10.dp))
                                            .border(1.dp, Color(0xFFEEEEEE), RoundedCornerShape(10.dp)),
                                ) {
                                    Image(
                                        painter = painterResource(R.drawable.im_robot_avatar),
                                        contentDescription = null,
                                        modifier = Modifier.fillMaxSize(),
                                        contentScale = ContentScale.Fit,
                                    )
                                }
                                content()
                            }
                        }
                    }
                }
            }
        }
    }
}

/** One chat bubble. A new message ([animateType]) types its text in, one character every 30 ms. */
@Composable
internal fun ChatBubble(msg: ImChatMessageLine, animateType: Boolean) {
    // Keyed on msgId only. The count starts at 0 to type the text in, or at full length to show it
    // at once. A later change of animateType for the same ID does not reset it.
    var typed by remember(msg.msgId) { mutableIntStateOf(if (animateType) 0 else msg.text.length) }
    // Restarts when the text changes and types only the characters past the current count. A
    // 5-character text starting from 0 takes about 150 ms. Nothing runs when typed already equals
    // the length.
    LaunchedEffect(msg.msgId, msg.text) {
        while (typed < msg.text.length) {
            delay(30)
            typed++
        }
    }
    // take clamps, so a count past a shorter new text still shows the whole text. The bubble width
    // is capped at 260 dp, and longer text wraps.
    Text(
        text = msg.text.take(typed),
        modifier = Modifier
            .widthIn(max = 260.dp)
            .background(if (msg.isSelf) ImThemePink else Color(0xFFF2F3F5), RoundedCornerShape(12.dp))
            .padding(horizontal = 12.dp, vertical = 8.dp),
        color = if (msg.isSelf) Color.White else Color(0xFF333333),
        fontSize = 15.sp,
    )
}

/** Result of one send: when [isValid] is false, [text] is the error to show (blank: the generic one). */
internal data class ImC2cSendResult(val isValid: Boolean, val text: String)

/**
 * Wraps the manager's Boolean result. Success echoes the sent text, and failure carries empty text
 * so the caller shows its generic message.
 */
internal suspend fun sendV2C2cText(peerUserId: String, text: String): ImC2cSendResult =
    if (TencentImManager.sendC2cText(peerUserId, text)) ImC2cSendResult(true, text) else ImC2cSendResult(false, "")
