/*
 * Exposes four composable lambdas as properties of one object, each read once from a same-named
 * top-level value and then returned unchanged.
 */
package com.dalsavel.prestamo.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/**
 * Cached composable contents for the scanner's buttons.
 */
object ComposableSingletonsEscanerCodigo {
    /**
     * Only this entry lacks a RowScope receiver, so it cannot be passed where row content is
     * expected.
     */
    internal val lambda1: @Composable () -> Unit = escanerCodigoLambda1
    internal val lambda2: @Composable RowScope.() -> Unit = escanerCodigoLambda2
    internal val lambda3: @Composable RowScope.() -> Unit = escanerCodigoLambda3
    internal val lambda4: @Composable RowScope.() -> Unit = escanerCodigoLambda4
}
