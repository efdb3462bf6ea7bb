/*
 * Draws the body of a report card: the formatted total in bold headline type, then a muted line
 * with the payment count and the formatted discount sum.
 */
package com.dalsavel.prestamo.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.dalsavel.prestamo.data.Reporte
import com.dalsavel.prestamo.domain.Cotizacion

@Composable
fun ColumnScope.ReportesScreenTarjetaContent(r: Reporte, muted: Color) {
    Text(Cotizacion.dinero(r.resumen.total), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
    Text(
        "${r.resumen.cantidad} pagos · descuentos ${Cotizacion.dinero(r.resumen.descuentos)}",
        style = MaterialTheme.typography.bodySmall, color = muted
    )
}
