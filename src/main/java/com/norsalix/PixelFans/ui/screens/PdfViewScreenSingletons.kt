/*
 * Holds the back icon and the three bottom-bar labels of the PDF viewer as fixed composable
 * lambdas in one object, which PageTitleBar and PdfViewScreen call directly. It also wraps each
 * lambda with composableLambdaInstance into a plain function taking a Composer and an Int.
 */
package com.norsalix.PixelFans.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.unit.sp

/**
 * None of the four lambdas captures anything, so one shared instance each behaves the same in
 * every composition.
 */
@Suppress("unused", "UNCHECKED_CAST")
internal object PdfViewScreenSingletons {
    // Back arrow icon
    internal val backIcon: @Composable () -> Unit = {
        Icon(Icons.Default.ArrowBack, contentDescription = "\u8fd4\u56de")
    }

    // "Previous page" button label
    internal val previousPageLabel: @Composable RowScope.() -> Unit = {
        Text(text = "\u4e0a\u4e00\u9875", fontSize = 14.sp)
    }

    // "Next page" button label
    internal val nextPageLabel: @Composable RowScope.() -> Unit = {
        Text(text = "\u4e0b\u4e00\u9875", fontSize = 14.sp)
    }

    // "Back" button label
    internal val backLabel: @Composable RowScope.() -> Unit = {
        Text(text = "\u8fd4\u56de")
    }

    /**
     * The back icon has no receiver, so it casts to (Composer, Int) -> Unit, unlike the three
     * RowScope labels below.
     */
    internal var backIconInstance: (Composer, Int) -> Unit =
        composableLambdaInstance(2034061033, false, backIcon).asFunction()

    /**
     * Both page labels set fontSize to 14.sp, while the back label keeps the Text default size.
     */
    internal var previousPageLabelInstance: (RowScope, Composer, Int) -> Unit =
        composableLambdaInstance(-1473108939, false, previousPageLabel).asFunction()

    /**
     * Object properties initialize in declaration order, so each Instance field must stay below
     * the lambda it wraps. Moved above it, the field would receive null.
     */
    internal var nextPageLabelInstance: (RowScope, Composer, Int) -> Unit =
        composableLambdaInstance(2037162604, false, nextPageLabel).asFunction()

    /**
     * These wrappers are vars and can be reassigned, while PdfViewScreen calls the vals above.
     */
    internal var backLabelInstance: (RowScope, Composer, Int) -> Unit =
        composableLambdaInstance(-463272566, false, backLabel).asFunction()
}
