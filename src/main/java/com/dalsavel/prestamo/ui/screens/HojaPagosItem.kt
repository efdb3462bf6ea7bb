/*
 * Draws one row of a payment history list, chosen from items by position. The row shows the
 * installment number and local date, the receipt number, and the amount. A negative amount marks
 * the entry as a reversal, and a receipt listed in revertidos marks it as reversed. For admins on
 * an eligible loan, a Revertir button puts the payment into the shared revertir state, and whoever
 * reads that state carries out the reversal.
 */
package com.dalsavel.prestamo.ui.screens

import com.dalsavel.prestamo.domain.Cotizacion.Companion.dinero
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.dalsavel.prestamo.data.DetallePrestamo
import com.dalsavel.prestamo.data.Pago
import com.dalsavel.prestamo.data.Sesion
import com.dalsavel.prestamo.ui.theme.rojo
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * numeros maps a cuota id to the installment number shown to the user, and revertidos holds the
 * receipt numbers of payments already reversed.
 */
internal class HojaPagosItem(
    private val items: List<Pago>,
    private val revertidos: Set<String>,
    private val detalle: DetallePrestamo,
    private val numeros: Map<Long, Int>,
    private val fmt: DateTimeFormatter,
    private val muted: Color,
    private val revertir: MutableState<Pago?>
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // index must fall within items, or the lookup throws.
        val pago = items[index]
        // A reversal entry has a negative amount, so a monto of -150.0 gets the "Reversión · "
        // prefix and a red amount.
        val esReversion = pago.monto < 0
        val revertido = pago.numeroRecibo in revertidos
        Row(
            Modifier.fillMaxWidth().padding(vertical = 8.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(Modifier.weight(1f)) {
                Text(
                    (if (esReversion) "Reversión · " else "") + "Cuota " + (
                            numeros[pago.cuotaId]
                                ?: "?"
                            ) + " · " + Instant.ofEpochMilli(pago.fecha)
                        .atZone(ZoneId.systemDefault()).format(fmt),
                    fontWeight = FontWeight.Medium,
                    style = MaterialTheme.typography.bodySmall
                )
                Text(
                    pago.numeroRecibo + if (revertido) " · revertido" else "",
                    style = MaterialTheme.typography.labelSmall,
                    color = if (revertido) rojo else muted
                )
            }
            Text(
                dinero(pago.monto),
                fontWeight = FontWeight.Bold,
                color = if (esReversion) rojo else MaterialTheme.colorScheme.onSurface,
                style = if (revertido) MaterialTheme.typography.bodyMedium.copy(textDecoration = TextDecoration.LineThrough) else MaterialTheme.typography.bodyMedium
            )
            // The button appears only for an admin, only on an ordinary payment that has not been
            // reversed, and only while the loan is neither RENOVADO nor ANULADO.
            if (Sesion.esAdmin && !esReversion && !revertido && detalle.prestamo.estado !in setOf("RENOVADO", "ANULADO")) {
                // remember keyed on pago keeps the same click lambda until the payment changes. A
                // click only records the payment in revertir and does not reverse it.
                TextButton(onClick = remember(pago) { { revertir.value = pago } }) {
                    Text("Revertir")
                }
            }
        }
        // A divider is drawn after every row, including the last one.
        HorizontalDivider()
    }
}
