/*
 * Turns horizontal drags on the drawer into an offset kept in shared state, and when the finger
 * lifts it either commits a slide-out target or snaps the drawer back to rest.
 */
package com.norsalix.PixelFans.ui.screens

import androidx.compose.foundation.gestures.detectHorizontalDragGestures
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.PointerInputChange
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * 侧边栏的水平拖动手势：向右拖动超过阈值时滑出关闭，否则回弹到原位。
 */
internal suspend fun PointerInputScope.detectDrawerDrag(
    dragThresholdPx: Float,
    slideOutTargetPx: Float,
    closeByDragTargetPx: MutableState<Float?>,
    drawerDragOffsetPx: MutableState<Float>,
    skipNextExit: MutableState<Boolean>
) {
    detectHorizontalDragGestures(
        onDragEnd = {
            if (closeByDragTargetPx.value == null) {
                // Only a drag that ends past the threshold closes the drawer. For example, with a
                // threshold of 80, an offset of 120 sets the slide-out target and an offset of 60
                // resets the offset to 0.
                if (drawerDragOffsetPx.value > dragThresholdPx) {
                    closeByDragTargetPx.value = slideOutTargetPx
                    skipNextExit.value = true
                } else {
                    drawerDragOffsetPx.value = 0f
                }
            }
        },
        onHorizontalDrag = { _: PointerInputChange, dragAmount ->
            if (closeByDragTargetPx.value == null) {
                // Leftward drags are clamped at 0, so the drawer never moves left of its rest
                // position. Once a close target is set, later drags and drag ends are ignored.
                drawerDragOffsetPx.value = (drawerDragOffsetPx.value + dragAmount).coerceAtLeast(0f)
            }
        }
    )
}
