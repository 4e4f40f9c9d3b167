/*
 * Sends a single follow or unfollow request for a user and shows the result in two Compose states.
 * followLoading blocks overlapping calls and is cleared in finally. localConcernStatus becomes 1
 * or 2 only when the trimmed data equals one of the two exact success messages. Every outcome,
 * including thrown exceptions, ends in a short toast.
 */
package com.norsalix.PixelFans.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.norsalix.PixelFans.api.ApiClient
import com.norsalix.PixelFans.api.FollowUserRequest

internal suspend fun followUser(
    uid: Int,
    context: Context,
    followLoading: MutableState<Boolean>,
    localConcernStatus: MutableState<Int?>
) {
    // A second call made while one is still running returns at once, so rapid taps send only one
    // request.
    if (followLoading.value) return
    followLoading.value = true
    try {
        val response = ApiClient.apiService.followUser(FollowUserRequest(uid.toString()))
        if (response.isSuccessful) {
            val body = response.body()
            if (body?.code == "200") {
                val msg = body.data?.trim() ?: ""
                if (msg == "关注成功") {
                    localConcernStatus.value = 1
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                } else if (msg == "取关成功") {
                    localConcernStatus.value = 2
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                } else {
                    // Any other message is shown as it is. If data is blank after trimming, the
                    // body's msg or a fallback text is shown instead, and the status is left
                    // unchanged.
                    Toast.makeText(context, if (msg.isNotEmpty()) msg else body.msg ?: "操作失败", Toast.LENGTH_SHORT).show()
                }
            } else {
                Toast.makeText(context, body?.msg ?: "关注/取关失败", Toast.LENGTH_SHORT).show()
            }
        } else {
            Toast.makeText(context, "关注/取关失败", Toast.LENGTH_SHORT).show()
        }
    } catch (_: Exception) {
        Toast.makeText(context, "关注/取关失败", Toast.LENGTH_SHORT).show()
    } finally {
        followLoading.value = false
    }
}
