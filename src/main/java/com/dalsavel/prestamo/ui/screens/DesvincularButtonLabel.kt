/*
 * Shows the in-progress unlink text while trabajando is true, and the plain unlink label
 * otherwise.
 */
package com.dalsavel.prestamo.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
internal fun RowScope.DesvincularButtonLabel(trabajando: MutableState<Boolean>) {
    Text(if (trabajando.value) "Desvinculando…" else "Desvincular")
}
