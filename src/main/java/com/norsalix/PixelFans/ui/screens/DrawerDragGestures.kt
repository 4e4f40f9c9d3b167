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
            if (getCloseByDragTargetPx(closeByDragTargetPx) == null) {
                if (getDrawerDragOffsetPx(drawerDragOffsetPx) > dragThresholdPx) {
                    setCloseByDragTargetPx(closeByDragTargetPx, slideOutTargetPx)
                    setSkipNextExit(skipNextExit, true)
                } else {
                    setDrawerDragOffsetPx(drawerDragOffsetPx, 0f)
                }
            }
        },
        onHorizontalDrag = { _: PointerInputChange, dragAmount ->
            if (getCloseByDragTargetPx(closeByDragTargetPx) == null) {
                // Offset never goes below 0, so dragging left cannot push the drawer past its
                // resting position.
                setDrawerDragOffsetPx(drawerDragOffsetPx, (getDrawerDragOffsetPx(drawerDragOffsetPx) + dragAmount).coerceAtLeast(0f))
            }
        }
    )
}

private fun getCloseByDragTargetPx(closeByDragTargetPx: MutableState<Float?>): Float? = closeByDragTargetPx.value

private fun setCloseByDragTargetPx(closeByDragTargetPx: MutableState<Float?>, value: Float?) {
    closeByDragTargetPx.value = value
}

private fun getDrawerDragOffsetPx(drawerDragOffsetPx: MutableState<Float>): Float = drawerDragOffsetPx.value

private fun setDrawerDragOffsetPx(drawerDragOffsetPx: MutableState<Float>, value: Float) {
    drawerDragOffsetPx.value = value
}

private fun setSkipNextExit(skipNextExit: MutableState<Boolean>, value: Boolean) {
    skipNextExit.value = value
}
