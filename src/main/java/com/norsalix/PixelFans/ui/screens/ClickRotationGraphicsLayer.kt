/*
 * Applies one scale factor to both axes and the current click-rotation angle to a graphics layer
 * each time the layer block runs.
 */
package com.norsalix.PixelFans.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.graphics.GraphicsLayerScope

private class ClickRotationGraphicsLayer(
    private val scale: Float,
    private val clickRotation: Animatable<Float, AnimationVector1D>
) : Function1<GraphicsLayerScope, Unit> {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        graphicsLayer.scaleX = scale
        graphicsLayer.scaleY = scale
        // Read on every call, so the layer follows the running animation.
        graphicsLayer.rotationZ = clickRotation.value
    }
}
