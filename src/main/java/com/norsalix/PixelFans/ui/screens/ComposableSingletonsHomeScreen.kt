package com.norsalix.PixelFans.ui.screens

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Holds one shared instance per content lambda, so every composition reuses the same object
 * instead of allocating a new one. UNCHECKED_CAST covers the casts from composableLambdaInstance's
 * result to plain function types.
 */
@Suppress("unused", "UNCHECKED_CAST")
internal object `ComposableSingletons$HomeScreenKt` {
    /**
     * The lambda_N numbers do not follow the class suffixes: lambda_2 wraps $12 and lambda_10
     * wraps $2. Find a target by its INSTANCE, not its name. The first argument of each call is a
     * distinct key within this object.
     */
    internal var lambda_1: ((Composer, Int) -> Unit, Composer, Int) -> Unit =
        composableLambdaInstance(-418807377, false, `ComposableSingletons$HomeScreenKt$1`.INSTANCE) as ((Composer, Int) -> Unit, Composer, Int) -> Unit

    /**
     * Takes AnimatedContentScope plus a Boolean target state, so it fits content animated over a
     * Boolean.
     */
    internal var lambda_2: (AnimatedContentScope, Boolean, Composer, Int) -> Unit =
        composableLambdaInstance(-1922909191, false, `ComposableSingletons$HomeScreenKt$12`.INSTANCE) as (AnimatedContentScope, Boolean, Composer, Int) -> Unit

    /**
     * lambda_3 through lambda_9 share the LazyItemScope shape used for lazy list items. Swapping
     * one for another still type-checks, so a wrong pairing shows up only at runtime.
     */
    internal var lambda_3: (LazyItemScope, Composer, Int) -> Unit =
        composableLambdaInstance(-75972804, false, `ComposableSingletons$HomeScreenKt$17`.INSTANCE) as (LazyItemScope, Composer, Int) -> Unit

    internal var lambda_4: (LazyItemScope, Composer, Int) -> Unit =
        composableLambdaInstance(-590195469, false, `ComposableSingletons$HomeScreenKt$18`.INSTANCE) as (LazyItemScope, Composer, Int) -> Unit

    internal var lambda_5: (LazyItemScope, Composer, Int) -> Unit =
        composableLambdaInstance(-1591251340, false, `ComposableSingletons$HomeScreenKt$19`.INSTANCE) as (LazyItemScope, Composer, Int) -> Unit

    internal var lambda_6: (LazyItemScope, Composer, Int) -> Unit =
        composableLambdaInstance(1702660085, false, `ComposableSingletons$HomeScreenKt$20`.INSTANCE) as (LazyItemScope, Composer, Int) -> Unit

    internal var lambda_7: (LazyItemScope, Composer, Int) -> Unit =
        composableLambdaInstance(701604214, false, `ComposableSingletons$HomeScreenKt$21`.INSTANCE) as (LazyItemScope, Composer, Int) -> Unit

    internal var lambda_8: (LazyItemScope, Composer, Int) -> Unit =
        composableLambdaInstance(2075268375, false, `ComposableSingletons$HomeScreenKt$22`.INSTANCE) as (LazyItemScope, Composer, Int) -> Unit

    internal var lambda_9: (LazyItemScope, Composer, Int) -> Unit =
        composableLambdaInstance(873308174, false, `ComposableSingletons$HomeScreenKt$23`.INSTANCE) as (LazyItemScope, Composer, Int) -> Unit

    /**
     * This shape takes a composable slot as its first argument, ahead of Composer and the
     * changed-flags Int.
     */
    internal var lambda_10: ((Composer, Int) -> Unit, Composer, Int) -> Unit =
        composableLambdaInstance(-726930650, false, `ComposableSingletons$HomeScreenKt$2`.INSTANCE) as ((Composer, Int) -> Unit, Composer, Int) -> Unit

    internal var lambda_11: ((Composer, Int) -> Unit, Composer, Int) -> Unit =
        composableLambdaInstance(2050059446, false, `ComposableSingletons$HomeScreenKt$3`.INSTANCE) as ((Composer, Int) -> Unit, Composer, Int) -> Unit

    internal var lambda_12: ((Composer, Int) -> Unit, Composer, Int) -> Unit =
        composableLambdaInstance(-1226347361, false, `ComposableSingletons$HomeScreenKt$4`.INSTANCE) as ((Composer, Int) -> Unit, Composer, Int) -> Unit

    internal var lambda_13: ((Composer, Int) -> Unit, Composer, Int) -> Unit =
        composableLambdaInstance(1114715902, false, `ComposableSingletons$HomeScreenKt$5`.INSTANCE) as ((Composer, Int) -> Unit, Composer, Int) -> Unit

    internal var lambda_14: ((Composer, Int) -> Unit, Composer, Int) -> Unit =
        composableLambdaInstance(-839188131, false, `ComposableSingletons$HomeScreenKt$6`.INSTANCE) as ((Composer, Int) -> Unit, Composer, Int) -> Unit

    internal var lambda_15: ((Composer, Int) -> Unit, Composer, Int) -> Unit =
        composableLambdaInstance(1501875132, false, `ComposableSingletons$HomeScreenKt$7`.INSTANCE) as ((Composer, Int) -> Unit, Composer, Int) -> Unit

    /**
     * RowScope shapes take content laid out inside a Row.
     */
    internal var lambda_16: (RowScope, Composer, Int) -> Unit =
        composableLambdaInstance(-112630487, false, `ComposableSingletons$HomeScreenKt$8`.INSTANCE) as (RowScope, Composer, Int) -> Unit

    internal var lambda_17: (RowScope, Composer, Int) -> Unit =
        composableLambdaInstance(-1913031952, false, `ComposableSingletons$HomeScreenKt$9`.INSTANCE) as (RowScope, Composer, Int) -> Unit

    internal var lambda_18: (RowScope, Composer, Int) -> Unit =
        composableLambdaInstance(-600851239, false, `ComposableSingletons$HomeScreenKt$10`.INSTANCE) as (RowScope, Composer, Int) -> Unit

    internal var lambda_19: ((Composer, Int) -> Unit, Composer, Int) -> Unit =
        composableLambdaInstance(-1730767120, false, `ComposableSingletons$HomeScreenKt$11`.INSTANCE) as ((Composer, Int) -> Unit, Composer, Int) -> Unit

    internal var lambda_20: (RowScope, Composer, Int) -> Unit =
        composableLambdaInstance(1374759600, false, `ComposableSingletons$HomeScreenKt$13`.INSTANCE) as (RowScope, Composer, Int) -> Unit

    internal var lambda_21: ((Composer, Int) -> Unit, Composer, Int) -> Unit =
        composableLambdaInstance(184284826, false, `ComposableSingletons$HomeScreenKt$14`.INSTANCE) as ((Composer, Int) -> Unit, Composer, Int) -> Unit

    internal var lambda_22: (RowScope, Composer, Int) -> Unit =
        composableLambdaInstance(1213166379, false, `ComposableSingletons$HomeScreenKt$15`.INSTANCE) as (RowScope, Composer, Int) -> Unit

    internal var lambda_23: (RowScope, Composer, Int) -> Unit =
        composableLambdaInstance(607411284, false, `ComposableSingletons$HomeScreenKt$16`.INSTANCE) as (RowScope, Composer, Int) -> Unit
}
