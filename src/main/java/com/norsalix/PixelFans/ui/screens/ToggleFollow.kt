/*
 * Sends a follow request for userId and, only when the HTTP call succeeds and the body code is
 * "200", flips localIsFollower and shows the server message. isFollowLoading stays true for the
 * whole call and is reset in finally.
 */
package com.norsalix.PixelFans.ui.screens

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.norsalix.PixelFans.api.ApiClient
import com.norsalix.PixelFans.api.FollowUserRequest

internal suspend fun toggleFollow(
    userId: Int?,
    context: Context,
    isFollowLoading: MutableState<Boolean>,
    localIsFollower: MutableState<Int>,
) {
    try {
        isFollowLoading.value = true
        // A null userId throws here and ends up as the failure toast.
        val resp = ApiClient.apiService.followUser(FollowUserRequest(followedId = userId!!.toString()))
        if (resp.isSuccessful && resp.body()?.code == "200") {
            // 1 becomes 2, and any other value becomes 1, so 0 goes to 1.
            localIsFollower.value = if (localIsFollower.value == 1) 2 else 1
            Toast.makeText(context, resp.body()?.data ?: "操作成功", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(context, "关注/取关失败", Toast.LENGTH_SHORT).show()
        }
    } catch (e: Exception) {
        Toast.makeText(context, "关注/取关失败", Toast.LENGTH_SHORT).show()
    } finally {
        isFollowLoading.value = false
    }
}
