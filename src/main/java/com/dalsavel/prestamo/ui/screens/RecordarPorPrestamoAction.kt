/*
 * When invoked, puts every cobro of c's loan into recordar, taken from porPrestamo.
 */
package com.dalsavel.prestamo.ui.screens

import androidx.compose.runtime.MutableState
import com.dalsavel.prestamo.data.CobroItem

internal class RecordarPorPrestamoAction(
    private val porPrestamo: Map<Long, List<CobroItem>>,
    private val c: CobroItem,
    private val recordar: MutableState<List<CobroItem>>,
) : () -> Unit {
    override fun invoke() {
        // A loan missing from the map falls back to a one-item list holding just c.
        recordar.value = porPrestamo[c.prestamoId] ?: listOf(c)
    }
}
