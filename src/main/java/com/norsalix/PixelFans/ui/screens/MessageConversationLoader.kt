/*
 * Suspends until the IM conversation list is loaded, then replaces the state value with the
 * result.
 */
package com.norsalix.PixelFans.ui.screens

import androidx.compose.runtime.MutableState
import com.norsalix.PixelFans.im.ImConversationUiModel
import com.norsalix.PixelFans.im.TencentImManager

/** 从腾讯 IM 拉取会话列表并写入 [imConversations]。 */
internal suspend fun loadMessageConversations(
    imConversations: MutableState<List<ImConversationUiModel>>,
) {
    // The old list is replaced as a whole, and any error from the load reaches the caller.
    imConversations.value = TencentImManager.loadConversationList()
}
