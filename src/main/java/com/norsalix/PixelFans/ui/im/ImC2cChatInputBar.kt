/*
 * Renders the send bar of a one-on-one chat: a text field bound to the caller's draft state and a
 * send button, kept above the navigation bar or the on-screen keyboard. A tap on send marks
 * sending, then launches sendImC2cMessage in the caller's scope. On success that call clears the
 * draft, replaces messages with the reloaded history and scrolls to the newest item; on failure it
 * shows a toast. Either way the sending flag is reset in a finally block. All state is hoisted:
 * the caller owns draft, sending, loading and messages, and this code only reads and writes their
 * values.
 */
package com.norsalix.PixelFans.ui.im

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.union
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norsalix.PixelFans.R
import com.norsalix.PixelFans.im.ImChatMessageLine
import com.norsalix.PixelFans.im.TencentImManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ImC2cChatInputBar(
    fieldInteraction: MutableInteractionSource,
    scope: CoroutineScope,
    peerUserId: String,
    listState: LazyListState,
    context: Context,
    draft: MutableState<String>,
    sending: MutableState<Boolean>,
    loading: MutableState<Boolean>,
    messages: MutableState<List<ImChatMessageLine>>,
) {
    // Union takes the larger inset per side rather than adding them, so with the keyboard open the
    // bar sits just above it and not above keyboard plus navigation bar.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .windowInsetsPadding(
                WindowInsets.navigationBars.union(WindowInsets.ime)
            )
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.Bottom,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The button is disabled while a send is in flight or the draft is blank, so a draft of
        // only spaces cannot be sent.
        val sendUnifiedEnabled = !sending.value && draft.value.isNotBlank()
        OutlinedTextField(
            value = draft.value,
            onValueChange = { draft.value = it },
            modifier = Modifier
                .weight(1f)
                .heightIn(min = ImInputBarMinHeight, max = 120.dp),
            interactionSource = fieldInteraction,
            placeholder = { Text("发消息…", style = ImPlaceholder) },
            maxLines = 4,
            shape = RoundedCornerShape(22.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = Color(0xFF333333),
                unfocusedTextColor = Color(0xFF333333),
                focusedContainerColor = Color.White,
                unfocusedContainerColor = Color.White,
                focusedBorderColor = ImThemePink,
                unfocusedBorderColor = ImThemePink.copy(alpha = 0.5f),
                cursorColor = ImThemePink,
                focusedPlaceholderColor = Color(0xFFBBBBBB),
                unfocusedPlaceholderColor = Color(0xFFBBBBBB),
            ),
        )
        // The lambda is rebuilt only when these keys change; it reads each state's value at tap
        // time, so it always sees the current draft and sending flag.
        val onSendClick = remember(scope, peerUserId, listState, context) {
            {
                // This re-checks the enabled rule because the tap handler can run after the state
                // has changed since the last composition.
                if (!sending.value && draft.value.isNotBlank()) {
                    // The flag is set before the coroutine starts, so a second tap arriving before
                    // the send begins fails the guard above and launches nothing.
                    sending.value = true
                    scope.launch {
                        sendImC2cMessage(
                            peerUserId = peerUserId,
                            appContext = context,
                            draft = draft,
                            sending = sending,
                            scope = scope,
                            listState = listState,
                            loading = loading,
                            messages = messages,
                        )
                    }
                }
            }
        }
        Button(
            onClick = onSendClick,
            enabled = sendUnifiedEnabled,
            modifier = Modifier.height(ImInputBarMinHeight),
            shape = RoundedCornerShape(22.dp),
            colors = ButtonDefaults.buttonColors(containerColor = ImThemePink),
            contentPadding = PaddingValues(horizontal = 18.dp, vertical = 0.dp),
        ) {
            // The label reads sending.value, so it switches text as soon as the flag flips.
            ImC2cChatSendLabel(sending)
        }
    }
}

/** Hint text style of the send bar's field. */
internal val ImPlaceholder = TextStyle(color = Color(0xFFBBBBBB), fontSize = 14.sp)

/**
 * Reading sending.value here makes this label recompose on its own whenever the flag changes.
 */
@Composable
internal fun ImC2cChatSendLabel(sending: MutableState<Boolean>) {
    Text(text = if (sending.value) "发送中" else "发送", color = Color.White, fontSize = 15.sp)
}

/** Sends the draft; on success clears it and reloads the history, then releases [sending]. */
internal suspend fun sendImC2cMessage(
    peerUserId: String,
    appContext: Context,
    draft: MutableState<String>,
    sending: MutableState<Boolean>,
    scope: CoroutineScope,
    listState: LazyListState,
    loading: MutableState<Boolean>,
    messages: MutableState<List<ImChatMessageLine>>,
) {
    // The finally block releases sending even if the send or the history load throws; without it
    // the button would stay disabled.
    try {
        if (TencentImManager.sendC2cText(peerUserId, draft.value)) {
            draft.value = ""
            loading.value = true
            // The whole list is replaced by the reloaded history instead of appending the sent
            // line.
            messages.value = TencentImManager.loadC2cHistory(peerUserId)
            loading.value = false
            // The guard avoids scrolling to index -1 when the history is empty; with 12 messages
            // the scroll target is index 11.
            if (messages.value.isNotEmpty()) {
                // The scroll is launched separately, so sending is released without waiting for
                // it.
                scope.launch { listState.scrollToItem(messages.value.size - 1) }
            }
        } else {
            // On failure the draft is kept, so the user can retry with the same text.
            Toast.makeText(appContext, appContext.getString(R.string.im_c2c_send_failed), Toast.LENGTH_SHORT).show()
        }
    } finally {
        sending.value = false
    }
}
