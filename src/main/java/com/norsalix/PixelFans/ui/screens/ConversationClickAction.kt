/*
 * Handles a tap on an IM conversation row and can be passed directly as a no-argument click
 * lambda. It opens a one-to-one chat when a peer user ID can be parsed from the conversation ID,
 * and otherwise shows a short toast saying that only one-to-one chats are supported.
 */
package com.norsalix.PixelFans.ui.screens

import android.content.Context
import android.widget.Toast
import com.norsalix.PixelFans.im.ImConversationUiModel
import com.norsalix.PixelFans.im.TencentImManager

internal class ConversationClickAction(
    private val conv: ImConversationUiModel,
    private val onOpenC2cChat: (peerUserId: String, title: String?) -> Unit,
    private val context: Context
) : () -> Unit {
    override fun invoke() {
        val peerId =
            TencentImManager.parseC2cPeerUserIdOrNull(conv.conversationId)
        if (peerId != null) {
            // The title may be null and is passed on unchanged.
            onOpenC2cChat(peerId, conv.title)
        } else {
            Toast.makeText(
                context,
                "暂仅支持单聊，群聊请稍后在网页端处理",
                Toast.LENGTH_SHORT,
            )
                .show()
        }
    }
}
