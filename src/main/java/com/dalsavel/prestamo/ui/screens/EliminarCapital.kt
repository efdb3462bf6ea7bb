/*
 * No-argument callback that puts its capital into the shared eliminar state, replacing any earlier
 * value.
 */
package com.dalsavel.prestamo.ui.screens

import androidx.compose.runtime.MutableState
import com.dalsavel.prestamo.data.SaldoCapital

internal class EliminarCapital(
    private val s: SaldoCapital,
    private val eliminar: MutableState<SaldoCapital?>,
) : Function0<Unit> {

    override fun invoke() {
        eliminar.value = s
    }
}
