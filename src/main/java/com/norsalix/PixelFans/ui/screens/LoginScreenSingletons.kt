/*
 * Holds the one-key login button label as one shared composable lambda, with a helper that exposes
 * such an instance as the plain function type it is invoked through.
 */
package com.norsalix.PixelFans.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.ComposableLambda
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * The object only holds these two fields; nothing in it runs until a field is first read.
 */
@Suppress("unused", "UNCHECKED_CAST")
internal object LoginScreenSingletons {
    // Label of the one-tap login button
    internal val loginButtonLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "\u672c\u673a\u53f7\u7801\u4e00\u952e\u767b\u5f55",
            color = Color.White,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium
        )
    }

    /**
     * Created once when the object initializes, wrapping loginButtonLabel and cast to the form
     * that takes the row scope, the composer and an Int.
     */
    internal var loginButtonLabelInstance: (RowScope, Composer, Int) -> Unit =
        composableLambdaInstance(579296794, false, loginButtonLabel).asFunction()
}

/**
 * A composable lambda instance as the plain function type it is called through. The instance implements
 * every FunctionN at once, so a checked cast to one arity fails; this unchecked one does not.
 */
@Suppress("UNCHECKED_CAST")
internal fun <T> ComposableLambda.asFunction(): T = this as T
