/*
 * Places a text button labelled Reporte in a row; pressing it calls onReporte and nothing else.
 */
package com.dalsavel.prestamo.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable

@Composable
internal fun RowScope.ReporteButton(onReporte: () -> Unit) {
    TextButton(onClick = onReporte) { Text("Reporte") }
}
