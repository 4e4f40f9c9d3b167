/*
 * Wraps the logout confirmation content in a flat white card with 18dp corners. The coroutine
 * scope, the context and the three shared mutable flags are passed straight through to it.
 */
package com.norsalix.PixelFans.ui.screens

import android.content.Context
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/** 白色圆角卡片，内容由 [LogOutConfirmContent] 绘制。 */
@Composable
internal fun MeTabCardContent(
    scope: CoroutineScope,
    context: Context,
    showLogOutConfirmDialog: MutableState<Boolean>,
    warehouseBlockingLoading: MutableState<Boolean>,
    showDrawer: MutableState<Boolean>,
) {
    // Zero elevation draws no shadow, so the card stands out only by its white fill.
    Card(
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
    ) {
        // This composable neither reads nor writes the flags itself; any change to them happens
        // inside the child.
        LogOutConfirmContent(
            scope,
            context,
            showLogOutConfirmDialog,
            warehouseBlockingLoading,
            showDrawer,
        )
    }
}
