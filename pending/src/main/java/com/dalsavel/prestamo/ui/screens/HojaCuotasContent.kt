/*
 * Lays out a name, a summary line and one FilaCuota row for each pending Cuota, and adds a pay-all
 * button when more than one is pending. No payment happens here. Taps only write into the two
 * MutableState holders the caller passes in: a row stores its Cuota in aPagar, and the button sets
 * confirmarTodas to true, so the owner of those states decides what follows. The total is passed
 * in and shown as given, not summed from the list.
 */
package com.dalsavel.prestamo.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dalsavel.prestamo.data.Cuota
import java.time.LocalDate

private class HojaCuotasContent(
    private val pendientes: List<Cuota>,
    private val nombre: String,
    private val total: Double,
    private val muted: Color,
    private val hoy: LocalDate,
    private val aPagar: MutableState<Cuota?>,
    private val confirmarTodas: MutableState<Boolean>
) {
    @Composable
    fun ColumnScope.Content()
    {
        Column(
            modifier = Modifier
                .padding(horizontal = 20.dp)
                .padding(bottom = 28.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Column {
                Text(
                    nombre,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium
                )
                // The count picks singular or plural: one gives "1 cuota pendiente · total …",
                // three gives "3 cuotas pendientes · total …". An empty list shows only "Sin
                // cuotas pendientes" with no total.
                Text(
                    text = if (pendientes.isEmpty()) "Sin cuotas pendientes"
                    else "${pendientes.size} ${if (pendientes.size == 1) "cuota pendiente" else "cuotas pendientes"} \u00B7 total ${dinero(total)}",
                    color = muted,
                    style = MaterialTheme.typography.bodySmall
                )
            }
            // Each row's lambda captures its own c, so a tap on a row selects exactly that
            // installment.
            pendientes.forEach { c ->
                FilaCuota(
                    c,
                    hoy,
                    { aPagar.value = c })
            }
            // The button appears only for two or more installments, since a single one is already
            // paid through its row.
            if (pendientes.size > 1) {
                // This adds 4dp on top of the column's 12dp spacing.
                Spacer(Modifier.height(4.dp))
                Button(
                    onClick = { confirmarTodas.value = true }, modifier = Modifier.fillMaxWidth()
                        .height(48.dp), shape = RoundedCornerShape(12.dp)
                ) { Text("Pagar todas \u00B7 ${dinero(total)}") }
            }
        }
    }
}
