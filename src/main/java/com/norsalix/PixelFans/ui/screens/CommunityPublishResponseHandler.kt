/*
 * Toasts the reason an unsuccessful publish response failed.
 */
package com.norsalix.PixelFans.ui.screens

import android.widget.Toast
import retrofit2.Response

fun handlePublishResponse(
    response: Response<com.norsalix.PixelFans.api.PublishPostResponse>,
    context: android.content.Context
) {
    // The body's msg comes first, then the HTTP status message, then a fixed fallback. A blank
    // text falls through to the next choice.
    val failureReason = response.body()?.msg
        ?.takeIf { it.isNotBlank() }
        ?: response.message().takeIf { it.isNotBlank() }
        ?: "发布失败"
    Toast.makeText(context, failureReason, Toast.LENGTH_SHORT).show()
}
