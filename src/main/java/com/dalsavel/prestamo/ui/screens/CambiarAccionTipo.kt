/*
 * One-argument callback that stores the chosen action type, paired with its capital, in shared
 * state.
 */
package com.dalsavel.prestamo.ui.screens

import androidx.compose.runtime.MutableState
import com.dalsavel.prestamo.data.SaldoCapital

internal class CambiarAccionTipo(
    private val s: SaldoCapital,
    private val accion: MutableState<Pair<SaldoCapital, String>?>,
) : Function1<String, Unit> {

    override fun invoke(tipo: String) {
        accion.value = s to tipo
    }
}
