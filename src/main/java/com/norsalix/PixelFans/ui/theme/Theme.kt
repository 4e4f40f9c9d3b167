/*
 * Defines the app's pink accent and a light Material 3 theme that uses it as the primary colour,
 * with white background and surface.
 */
package com.norsalix.PixelFans.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** 主题粉色 */
val primaryColor = Color(0xFFFF7FB0)

/**
 * Colours not set here keep lightColorScheme's defaults.
 */
@Composable
fun XsxfAppTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(
            primary = primaryColor,
            onPrimary = Color.White,
            background = Color.White,
            surface = Color.White,
        ),
        content = content
    )
}
