package com.norsalix.PixelFans.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.norsalix.PixelFans.R
import com.norsalix.PixelFans.im.ImConversationUiModel

/**
 * Reading .value here inside composition makes the row recompose whenever the conversation list
 * state is replaced.
 */
private fun messageTabConversations(imConversations: MutableState<List<ImConversationUiModel>>): List<ImConversationUiModel> =
    imConversations.value

internal class MessageTabItemContent(
    private val items: List<com.norsalix.PixelFans.im.ImConversationUiModel>,
    private val onOpenC2cChat: (ImConversationUiModel, Context) -> Unit,
    private val context: Context,
    private val imConversations: MutableState<List<ImConversationUiModel>>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must be a valid position in items, otherwise this throws
        // IndexOutOfBoundsException.
        val item = this.items[index]
        Column(modifier = Modifier.fillMaxWidth()) {
            // The avatar letter is the first non-space character of the title, or "?" when the
            // title is blank. The click lambda is remembered on item, callback and context, so it
            // is rebuilt only when one of them changes.
            MessageNotificationSessionRow(
                avatarText = item.title.trim().firstOrNull()?.toString() ?: "?",
                title = item.title,
                preview = item.lastMessageSummary.ifBlank { " " },
                time = messageImTimeLabel(item),
                unreadCount = item.unreadCount,
                statusIconRes = if (item.isPinnedPlaceholder) R.drawable.ic_launcher_foreground_png else null,
                avatarUrl = item.faceUrl,
                onClick = remember(item, this.onOpenC2cChat, this.context) {
                    { onOpenC2cChat(item, context) }
                },
            )
            // Divider between rows, but not after the last conversation
            if (index < messageTabConversations(this.imConversations).lastIndex) {
                // The 76dp start inset begins the line to the right of the avatar column.
                HorizontalDivider(
                    modifier = Modifier.padding(start = 76.dp, end = 16.dp),
                    thickness = 0.5.dp,
                    color = Color(0xFFF0F0F0),
                )
            }
        }
    }
}
