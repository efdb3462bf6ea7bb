/*
 * Renders the body of one loan card from state that the caller owns and passes in. If
 * PrestamoAbierto.esAbierto accepts the loan, drawing goes to ContenidoAbierto; otherwise a
 * clickable header flips expandido, and when expanded it lists the cuotas and adds action buttons.
 * Loans whose origen is "EXISTENTE" get an extra box with earlier payments and the note, whichever
 * branch ran. The class stores nothing of its own: each action only sets one of the MutableState
 * values it was given (verPagos, anular, aPagar, confirmarTodas, confirmarSaldo), and the caller
 * reacts to those changes.
 */
package com.dalsavel.prestamo.ui.screens

import com.dalsavel.prestamo.domain.Cotizacion.Companion.dinero
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.dalsavel.prestamo.data.Cuota
import com.dalsavel.prestamo.data.DetallePrestamo
import com.dalsavel.prestamo.data.Sesion
import com.dalsavel.prestamo.domain.PrestamoAbierto
import com.dalsavel.prestamo.domain.PrestamoExistente

import java.time.LocalDate

// Contenido de la tarjeta de un préstamo: cabecera, datos de préstamo existente y cuotas.
internal class PrestamoCardContent(
    private val prestamo: DetallePrestamo,
    private val model: ClienteDetalleViewModel,
    private val visibles: List<Cuota>,
    private val pendientes: List<Cuota>,
    private val verPagos: MutableState<Boolean>,
    private val anular: MutableState<Boolean>,
    private val expandido: MutableState<Boolean>,
    private val muted: Color,
    private val hoy: LocalDate,
    private val aPagar: MutableState<Cuota?>,
    private val confirmarTodas: MutableState<Boolean>,
    private val total: Double,
    private val confirmarSaldo: MutableState<Boolean>
) {
    /**
     * Must be called from a composable inside a ColumnScope, and it nests its own padded Column
     * inside that scope.
     */
    @Composable
    fun ColumnScope.Content() {
        Column(Modifier.padding(14.dp)) {
            if (PrestamoAbierto.esAbierto(prestamo.prestamo)) {
                // These remember calls have no key, so each lambda survives recompositions and
                // keeps the MutableState it captured the first time.
                val onVerPagos = remember { { verPagos.value = true } }
                val onAnular = remember { { anular.value = true } }
                ContenidoAbierto(prestamo, model, onVerPagos, onAnular)
            } else {
                // The whole header row is the click target, and each tap inverts expandido, which
                // shows or hides the cuota list further down.
                val onToggle = remember { { expandido.value = !expandido.value } }
                Row(
                    Modifier.fillMaxWidth().clickable(onClick = onToggle),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Column(Modifier.weight(1f)) {
                        Text(
                            "Préstamo de ${dinero(prestamo.prestamo.monto)}",
                            fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall
                        )
                        // Counts only within visibles, not across every cuota of the loan. For
                        // example, 5 visible cuotas with 3 marked "PAGADA" read "3 de 5 cuotas
                        // pagadas".
                        val visiblesPagadas = visibles.count { it.estado == "PAGADA" }
                        Text(
                            "${estadoPrestamo(prestamo.prestamo.estado)} · $visiblesPagadas de ${visibles.size} cuotas pagadas",
                            style = MaterialTheme.typography.labelSmall, color = muted
                        )
                    }
                    // The link text follows expandido, so it always names the action the next tap
                    // on the row will perform.
                    Text(
                        if (expandido.value) "Ocultar" else "Ver cuotas",
                        color = MaterialTheme.colorScheme.primary,
                        style = MaterialTheme.typography.labelMedium
                    )
                }
            }

            // This check sits outside the open/closed branch, so an open loan whose origen is
            // "EXISTENTE" also gets this box.
            if (prestamo.prestamo.origen == "EXISTENTE") {
                // pagosAnteriores is parsed again on every recomposition of this card.
                val previos = PrestamoExistente.deJson(prestamo.prestamo.pagosAnteriores)
                androidx.compose.foundation.layout.Spacer(Modifier.height(8.dp))
                Column(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                        .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f))
                        .padding(10.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp)
                ) {
                    Text("Ya existía antes de la app", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelMedium)
                    // If there are no earlier payments, the summary line is left out and only the
                    // heading, plus the note if present, remains.
                    if (previos.isNotEmpty()) {
                        Text(
                            "Pagos anteriores (fuera del sistema): ${PrestamoExistente.resumen(previos)}",
                            style = MaterialTheme.typography.labelSmall, color = muted
                        )
                    }
                    // The note line appears only when nota is non-null.
                    prestamo.prestamo.nota?.let {
                        Text("Nota: $it", style = MaterialTheme.typography.labelSmall, color = muted)
                    }
                }
            }

            // Both conditions must hold, so an open loan never lists cuotas here, even if
            // expandido is true.
            if (expandido.value && !PrestamoAbierto.esAbierto(prestamo.prestamo)) {
                androidx.compose.foundation.layout.Spacer(Modifier.height(8.dp))
                visibles.forEach { cuota ->
                    val onSeleccionar = remember(cuota) { { aPagar.value = cuota } }
                    CuotaFila(cuota, hoy, onSeleccionar)
                }
                if (pendientes.isNotEmpty()) {
                    androidx.compose.foundation.layout.Spacer(Modifier.height(10.dp))
                    // The pay-all button needs at least two pending cuotas. With exactly one, only
                    // the balance button below appears.
                    if (pendientes.size > 1) {
                        Button(
                            onClick = { confirmarTodas.value = true },
                            modifier = Modifier.fillMaxWidth().height(44.dp),
                            shape = RoundedCornerShape(12.dp)
                        ) { PagarTodasContent(total)(this) }
                        androidx.compose.foundation.layout.Spacer(Modifier.height(6.dp))
                    }
                    // Shown whenever at least one cuota is pending. It only raises confirmarSaldo,
                    // and the confirmation happens elsewhere.
                    OutlinedButton(
                        onClick = { confirmarSaldo.value = true },
                        modifier = Modifier.fillMaxWidth().height(44.dp),
                        shape = RoundedCornerShape(12.dp)
                    ) { ConfirmarSaldoLabel() }
                }
                // This row is drawn only while the card is expanded and the loan is not open.
                Row(
                    Modifier.fillMaxWidth().padding(top = 4.dp),
                    horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.Top
                ) {
                    TextButton(onClick = { verPagos.value = true }) { VerPagosLabel() }
                    // The cancel action requires an admin session and a loan state other than
                    // "RENOVADO" or "ANULADO". Viewing payments has no such condition.
                    if (Sesion.esAdmin && prestamo.prestamo.estado !in setOf(
                            "RENOVADO", "ANULADO"
                        )
                    ) {
                        TextButton(onClick = { anular.value = true }) { AnularLabel() }
                    }
                }
            }
        }
    }
}
