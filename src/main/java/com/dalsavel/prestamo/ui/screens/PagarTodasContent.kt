/*
 * Button label for a row that shows "Pagar todas" followed by the given total formatted as money
 * through dinero.
 */
package com.dalsavel.prestamo.ui.screens

import com.dalsavel.prestamo.domain.Cotizacion.Companion.dinero
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal class PagarTodasContent(private val total: Double) {
    @Composable
    operator fun invoke(
        scope: RowScope
    ) {
        Text("Pagar todas · " + dinero(total))
    }
}
