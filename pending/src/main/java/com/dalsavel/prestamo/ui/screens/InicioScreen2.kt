/*
 * Draws the day's collections screen as one lazy list: a title, the day summary, a totals card, an
 * optional zone selector, a tab row, and then the rows for the chosen tab. All state is held by
 * the caller. This composable only reads it, or writes the user's choices back into the
 * MutableState holders: the tab, the zone, the opened card, the installments to remind, and the
 * remind-all flag. Tab 0 shows cobros, tab 1 shows atrasados, and any other index shows the
 * sinAtraso clients with their pending balance.
 */
package com.dalsavel.prestamo.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalsavel.prestamo.data.ClienteFila
import com.dalsavel.prestamo.data.CobroItem
import com.dalsavel.prestamo.data.Sesion
import com.dalsavel.prestamo.data.Zona
import com.dalsavel.prestamo.ui.components.Recordados

import java.time.LocalDate

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun InicioScreen2(
    padding: PaddingValues,
    hoy: LocalDate,
    totalPorCobrar: Double,
    cobros: State<List<CobroItem>>,
    tamMonto: MutableState<TextUnit>,
    totalAtrasado: Double,
    atrasados: List<CobroItem>,
    zonas: State<List<Zona>>,
    vm: InicioViewModel,
    porPrestamo: Map<Long, List<CobroItem>>,
    sinAtraso: State<List<ClienteFila>>,
    zonaSel: MutableState<Long?>,
    etiquetas: List<String>,
    pestana: MutableState<Int>,
    recordar: MutableState<List<CobroItem>?>,
    abierto: MutableState<CobroItem?>,
    recordarTodos: MutableState<Boolean>
) {
    // Every side has 20 dp of content padding except the bottom, which leaves 96 dp of empty space
    // after the last row.
    LazyColumn(
        Modifier.padding(padding).fillMaxSize(),
        contentPadding = PaddingValues(start = 20.dp, top = 20.dp, end = 20.dp, bottom = 96.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item { Text("Cobros del día", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold) }
        item { ResumenJornada(hoy) }
        item { TotalCard(totalPorCobrar = totalPorCobrar, tamMonto = tamMonto, totalAtrasado = totalAtrasado, atrasados = atrasados, cobros = cobros.value) }

        // The zone selector is added only when the session allows picking a zone. The selected
        // zone goes into zonaSel, and vm is passed along with it.
        if (Sesion.puedeElegirZona) item { SelectorZona(zonas.value, vm, zonaSel) }

        item {
            PrimaryTabRow(
                selectedTabIndex = pestana.value
            ) {
                // Each label becomes one tab whose index is written into pestana. The when below
                // handles only 0 and 1 by number, so with three labels, index 2 falls to the else
                // branch.
                etiquetas.forEachIndexed { i, et ->
                    Tab(selected = pestana.value == i, onClick = { pestana.value = i },
                        text = { Text(et, maxLines = 2) }
                    )
                }
            }
        }

        when (pestana.value) {
            0 -> {
                // When the list is empty, the message is shown and the items call that follows
                // adds no rows.
                if (cobros.value.isEmpty()) item {
                    Text("Nada programado.", color = MaterialTheme.colorScheme.outline)
                }
                // Rows are keyed by cuotaId, and LazyColumn requires keys to be unique within the
                // list. The reminder action stores every installment of the same loan from
                // porPrestamo, or only this installment if the loan has no entry in the map.
                items(cobros.value, key = { it.cuotaId }) { c ->
                    CobroCard(
                        c,
                        hoy,
                        Recordados.lista.contains(c.prestamoId),
                        { recordar.value = porPrestamo[c.prestamoId] ?: listOf(c) }
                    ) { abierto.value = c }
                }
            }
            1 -> {
                // The button appears only when there are overdue entries, so it is never offered
                // with a count of zero.
                if (atrasados.isEmpty()) item { Text("Sin deudas vencidas", color = MaterialTheme.colorScheme.outline) }
                else {
                    item {
                        // The count is the number of entries in atrasados. A loan with two overdue
                        // installments therefore adds two to it.
                        Button(onClick = { recordarTodos.value = true }, modifier = Modifier.fillMaxWidth()) { Icon(Icons.Filled.Notifications, null); Spacer(Modifier.width(8.dp)); Text("Recordar a los ${atrasados.size} atrasados") }
                    }
                }
                // Overdue rows use the same card wiring as tab 0, so reminders still gather every
                // installment of the same loan.
                items(atrasados, key = { it.cuotaId }) { c ->
                    CobroCard(
                        c,
                        hoy,
                        Recordados.lista.contains(c.prestamoId),
                        { recordar.value = porPrestamo[c.prestamoId] ?: listOf(c) }
                    )
                    { abierto.value = c }
                }
            }

            else -> {
                if (sinAtraso.value.isEmpty()) item { Text("Todos los clientes con pagos atrasados", color = MaterialTheme.colorScheme.outline) }
                // Client rows are keyed by the client id rather than by installment.
                items(sinAtraso.value, key = { it.id }) { f ->
                    OutlinedCard(Modifier.fillMaxWidth()) {
                        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                            Text("${f.nombres} ${f.apellidos}", fontWeight = FontWeight.Bold, fontSize = 17.sp)
                            // A blank address is shown as "-" and a blank sector as "Sin sector".
                            // The zone name is printed exactly as stored.
                            Text("${f.direccion.ifBlank { "-" }} · ${f.sector.ifBlank { "Sin sector" }} · ${f.zonaNombre}", color = MaterialTheme.colorScheme.onSurfaceVariant)
                            Text("Saldo: ${money(f.saldoPendiente)}", fontWeight = FontWeight.Bold)
                        }
                    }
                }
            }
        }
    }
}
