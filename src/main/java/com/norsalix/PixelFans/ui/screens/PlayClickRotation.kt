/*
 * Plays the click wobble on a shared rotation Animatable, wrapped as a coroutine block so callers
 * can launch it.
 */
package com.norsalix.PixelFans.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.keyframes
import kotlinx.coroutines.CoroutineScope

private suspend fun playClickRotation(clickRotation: Animatable<Float, AnimationVector1D>) {
    // Snapping first cancels any wobble still running from an earlier click and restarts from
    // rest.
    clickRotation.snapTo(0.0f)
    // Target and final keyframe are both zero, so the angle ends at rest.
    clickRotation.animateTo(
        0.0f,
        keyframes<Float>(ClickRotationKeyframes)
    )
}

/** Plays the click wobble as a coroutine body, for `launch(block = ClickRotationBlock(...))`. */
internal class ClickRotationBlock(
    private val clickRotation: Animatable<Float, AnimationVector1D>
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) = playClickRotation(clickRotation)
}
