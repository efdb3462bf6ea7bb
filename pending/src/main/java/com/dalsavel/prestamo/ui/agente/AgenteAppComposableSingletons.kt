/*
 * Gathers the agent screen's composable slot contents into one object, so callers share a single
 * instance of each. Each field only points at a top-level lambda defined elsewhere in the package.
 * Its receiver type says where that content can go: anywhere, inside a Row, or as a lazy list
 * item.
 */
package com.dalsavel.prestamo.ui.agente

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/**
 * Fields are set once, on first access to the object, by reading the top-level vals they name.
 */
object `ComposableSingletons$AgenteAppKt` {
    /**
     * Field suffixes do not match the numbers of the lambdas they hold. For example, lambda_2
     * holds lambda12 and lambda_10 holds lambda2, so check the mapping before renaming or
     * reordering either side.
     */
    internal val lambda_1: @Composable () -> Unit = lambda1
    internal val lambda_2: @Composable () -> Unit = lambda12
    internal val lambda_3: @Composable () -> Unit = lambda22
    internal val lambda_4: @Composable RowScope.() -> Unit = lambda23
    internal val lambda_5: @Composable RowScope.() -> Unit = lambda24
    internal val lambda_6: @Composable () -> Unit = lambda25
    internal val lambda_7: @Composable RowScope.() -> Unit = lambda26
    internal val lambda_8: @Composable RowScope.() -> Unit = lambda27
    internal val lambda_9: @Composable () -> Unit = lambda28
    internal val lambda_10: @Composable () -> Unit = lambda2
    internal val lambda_11: @Composable RowScope.() -> Unit = lambda3
    internal val lambda_12: @Composable RowScope.() -> Unit = lambda4
    internal val lambda_13: @Composable RowScope.() -> Unit = lambda5
    internal val lambda_14: @Composable LazyItemScope.() -> Unit = lambda6
    internal val lambda_15: @Composable RowScope.() -> Unit = lambda7
    /**
     * lambda_16 holds lambda8, the WhatsApp icon and label for a Row. lambda_17 holds lambda9, the
     * help note for a list item.
     */
    internal val lambda_16: @Composable RowScope.() -> Unit = lambda8
    internal val lambda_17: @Composable LazyItemScope.() -> Unit = lambda9
    internal val lambda_18: @Composable LazyItemScope.() -> Unit = lambda10
    internal val lambda_19: @Composable RowScope.() -> Unit = lambda11
    internal val lambda_20: @Composable () -> Unit = lambda13
    internal val lambda_21: @Composable () -> Unit = lambda14
    internal val lambda_22: @Composable RowScope.() -> Unit = lambda15
    internal val lambda_23: @Composable () -> Unit = lambda16
    internal val lambda_24: @Composable () -> Unit = lambda17
    internal val lambda_25: @Composable () -> Unit = lambda18
    internal val lambda_26: @Composable RowScope.() -> Unit = lambda19
    internal val lambda_27: @Composable () -> Unit = lambda20
    internal val lambda_28: @Composable RowScope.() -> Unit = lambda21
}
