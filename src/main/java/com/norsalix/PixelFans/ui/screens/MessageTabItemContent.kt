package com.norsalix.PixelFans.ui.screens

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.norsalix.PixelFans.R
import com.norsalix.PixelFans.im.ImConversationUiModel
import com.norsalix.PixelFans.ui.theme.primaryColor

internal class MessageTabItemContent(
    private val items: List<ImConversationUiModel>,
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
                time = item.timeLabel,
                unreadCount = item.unreadCount,
                statusIconRes = if (item.isPinnedPlaceholder) R.drawable.ic_launcher_foreground_png else null,
                avatarUrl = item.faceUrl,
                onClick = remember(item, this@MessageTabItemContent.onOpenC2cChat, this@MessageTabItemContent.context) {
                    { onOpenC2cChat(item, context) }
                },
            )
            // Divider between rows, but not after the last conversation
            if (index < this@MessageTabItemContent.imConversations.value.lastIndex) {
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

/** One conversation row: avatar (image, or the letter), title and preview, time and unread badge. */
@Composable
private fun MessageNotificationSessionRow(
    avatarText: String,
    title: String,
    preview: String,
    time: String,
    unreadCount: Int,
    statusIconRes: Int?,
    avatarUrl: String?,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(CircleShape)
                .background(Color(0xFFFFF0F5)),
            contentAlignment = Alignment.Center,
        ) {
            when {
                !avatarUrl.isNullOrBlank() -> AsyncImage(
                    model = avatarUrl,
                    contentDescription = title,
                    modifier = Modifier.size(48.dp),
                    contentScale = ContentScale.Crop,
                )
                statusIconRes != null -> Image(
                    painter = painterResource(statusIconRes),
                    contentDescription = title,
                    modifier = Modifier.size(48.dp),
                )
                else -> Text(avatarText, color = primaryColor, fontSize = 18.sp, fontWeight = FontWeight.Medium)
            }
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = Color(0xFF333333), fontSize = 15.sp, fontWeight = FontWeight.Medium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Spacer(Modifier.height(4.dp))
            Text(preview, color = Color(0xFF999999), fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
        Column(horizontalAlignment = Alignment.End) {
            Text(time, color = Color(0xFFBBBBBB), fontSize = 11.sp)
            if (unreadCount > 0) {
                Spacer(Modifier.height(4.dp))
                Box(
                    modifier = Modifier.background(Color(0xFFFF4D4F), CircleShape).padding(horizontal = 6.dp, vertical = 1.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(if (unreadCount > 99) "99+" else unreadCount.toString(), color = Color.White, fontSize = 11.sp)
                }
            }
        }
    }
}
