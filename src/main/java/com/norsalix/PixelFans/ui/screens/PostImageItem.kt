/*
 * Shows one selected image as an 88dp cropped, rounded thumbnail loaded with Coil, with a round
 * close button over its top-end corner. The item is identified only by its position in the shared
 * imageUris list. Tapping close writes a new list without that position back into the state, which
 * recomposes every item reading it. The index must be valid for the list as it is at composition
 * time.
 */
package com.norsalix.PixelFans.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.request.ImageRequest

/** 已选图片缩略图，右上角按钮移除该图片 */
@Composable
fun LazyItemScope.PostImageItem(
    imageUris: MutableState<List<Uri>>,
    index: Int,
    context: Context
) {
    // Direct indexing throws IndexOutOfBoundsException if index is outside the current list.
    val uri = imageUris.value[index]
    Box(
        modifier = Modifier,
        contentAlignment = Alignment.TopStart
    ) {
        // The thumbnail has no content description, so accessibility services skip it. The close
        // icon carries the only label.
        AsyncImage(
            model = ImageRequest.Builder(context)
                .data(uri)
                .crossfade(true)
                .build(),
            contentDescription = null,
            contentScale = ContentScale.Crop,
            modifier = Modifier
                .size(88.dp)
                .clip(RoundedCornerShape(10.dp))
        )
        val delSrc = remember { MutableInteractionSource() }
        // Modifier order matters here. The outer 2dp padding sets the button off the corner, and
        // the circle background fills 22dp. The inner 3dp padding leaves a 16dp glyph, and because
        // clickable comes after it, only that inner 16dp area reacts to taps.
        Icon(
            Icons.Filled.Close,
            contentDescription = "移除",
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(2.dp)
                .size(22.dp)
                .background(Color(0x99000000), CircleShape)
                .padding(3.dp)
                .clickable(
                    interactionSource = delSrc,
                    indication = null,
                    onClick = {
                        imageUris.value = imageUris.value.filterIndexed { i, _ -> i != index }
                    }
                ),
            tint = Color.White
        )
    }
}
