/*
 * Draws one cobro row: it looks up the item, derives whether its loan is in Recordados, and hands
 * CobroCard a remembered handler for each action.
 */
package com.dalsavel.prestamo.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.dalsavel.prestamo.data.CobroItem
import com.dalsavel.prestamo.ui.components.Recordados
import java.time.LocalDate

@Composable
private fun LazyItemScope.CobroItemContent(
    items: List<CobroItem>,
    index: Int,
    hoy: LocalDate?,
    porPrestamo: Map<Long, List<CobroItem>>,
    recordar: MutableState<List<CobroItem>>,
    abierto: MutableState<CobroItem>,
) {
    val c = items[index]
    // hoy must be non-null here; a null throws.
    val fecha = hoy!!
    val recordado = Recordados.lista.contains(c.prestamoId)
    // Remembering keeps the same handler across recompositions until porPrestamo or c changes.
    val onRecordar = remember(porPrestamo, c) { RecordarPorPrestamoAction(porPrestamo, c, recordar) }
    val onClick = remember(c) { AbrirCobroAction(c, abierto) }
    CobroCard(c, fecha, recordado, onRecordar, onClick)
}
