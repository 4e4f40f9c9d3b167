/*
 * Draws one line of small gray hint text inside a lazy list item.
 */
package com.norsalix.PixelFans.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** 说明文案，灰色 #999999。 */
@Composable
internal fun LazyItemScope.MessageTabHint(hint: String) {
    // It can only be called within a LazyItemScope, although the receiver is not used. The bottom
    // padding is double the top padding.
    Text(
        text = hint,
        modifier = Modifier.padding(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 8.dp),
        fontSize = 13.sp,
        color = Color(0xFF999999),
    )
}
