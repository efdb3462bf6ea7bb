/*
 * Turns a capital report into button-label content that shows how many movements the report holds.
 */
package com.dalsavel.prestamo.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dalsavel.prestamo.data.ReporteCapital

internal fun contenidoReporteMovimientosButton(capital: ReporteCapital): @Composable RowScope.() -> Unit = {
    Text("Ver los ${capital.movimientos.size} movimientos")
}
