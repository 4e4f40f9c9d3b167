/*
 * Renders the tappable "add image" tile in a post's image row inside a lazy list. It reads the
 * shared imageUris state only to decide whether the limit is reached and never writes to it. A tap
 * first runs the caller's keyboard-dismiss callback. It then either shows a toast or launches the
 * photo picker, whose result is handled by the pickImagesLauncher callback.
 */
package com.norsalix.PixelFans.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.norsalix.PixelFans.ui.theme.primaryColor

@Composable
fun LazyItemScope.PostAddImageItem(
    dismissPostKeyboard: () -> Unit,
    context: Context,
    activity: ComponentActivity?,
    pickImagesLauncher: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    imageUris: MutableState<List<Uri>>
) {
    val maxPostImages = 9
    // Using ">=" means any list at or past the limit counts as full, so 9 or 10 URIs both disable
    // adding.
    val isFull = imageUris.value.size >= maxPostImages
    val addModifier = Modifier
        .size(88.dp)
        .clip(RoundedCornerShape(10.dp))
        .border(
            1.dp,
            if (isFull) {
                Color(0xFFE8E8E8)
            } else {
                Color(0xFFE0E0E0)
            },
            RoundedCornerShape(10.dp)
        )
    // Remembered so the same interaction source survives recomposition; with indication = null the
    // tile shows no ripple when pressed.
    val addInteraction = remember { MutableInteractionSource() }
    Box(
        modifier = addModifier.clickable(
            interactionSource = addInteraction,
            indication = null
        ) {
            // Runs before every branch, so the keyboard closes even when the tap is refused.
            dismissPostKeyboard()
            if (isFull) {
                Toast.makeText(context, "最多添加 9 张图片", Toast.LENGTH_SHORT).show()
            } else if (activity == null) {
                Toast.makeText(context, "无法打开相册", Toast.LENGTH_SHORT).show()
            } else {
                // ImageOnly limits the system picker to images; the chosen URIs come back through
                // the launcher's callback, not here.
                pickImagesLauncher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
            }
        },
        contentAlignment = Alignment.Center
    ) {
        Icon(
            Icons.Filled.Add,
            contentDescription = "添加图片",
            modifier = Modifier.size(36.dp),
            tint = if (isFull) Color(0xFFCCCCCC) else primaryColor
        )
    }
}
