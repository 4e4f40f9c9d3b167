/*
 * Defines a 220 ms wobble that swings between ±7 then ±4 degrees, alternating sign, and settles at
 * zero.
 */
package com.norsalix.PixelFans.ui.screens

import androidx.compose.animation.core.KeyframesSpec

internal object ClickRotationKeyframes : Function1<KeyframesSpec.KeyframesSpecConfig<Float>, Unit> {
    override fun invoke(keyframes: KeyframesSpec.KeyframesSpecConfig<Float>) {
        with(keyframes) {
            durationMillis = 220
            -7.0f at 40
            7.0f at 80
            -4.0f at 120
            4.0f at 160
            0.0f at 220
        }
    }
}
