/*
 * No-argument callback that puts its capital into the shared editar state, replacing any earlier
 * value.
 */
package com.dalsavel.prestamo.ui.screens

import androidx.compose.runtime.MutableState
import com.dalsavel.prestamo.data.SaldoCapital

internal class EditarCapital(
    private val s: SaldoCapital,
    private val editar: MutableState<SaldoCapital?>,
) : Function0<Unit> {

    override fun invoke() {
        editar.value = s
    }
}
