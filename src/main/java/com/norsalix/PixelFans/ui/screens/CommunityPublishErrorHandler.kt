/*
 * Toasts an exception's message, or a fixed fallback text when the message is null or blank.
 */
package com.norsalix.PixelFans.ui.screens

import android.widget.Toast

fun showPublishError(
    context: android.content.Context,
    e: Exception
) {
    Toast.makeText(context, e.message?.takeIf { it.isNotBlank() } ?: "发布失败", Toast.LENGTH_SHORT).show()
}
