/*
 * Wraps the Encabezado call for hoy so it can be emitted inside a lazy list item scope.
 */
package com.dalsavel.prestamo.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import java.time.LocalDate

private class EncabezadoItem(
    private val hoy: LocalDate
) {
    @Composable
    fun LazyItemScope.Content()
    {
        Encabezado(hoy)
    }
}
