/*
 * No-argument callback that puts its capital into the shared cartera state, replacing any earlier
 * value.
 */
package com.dalsavel.prestamo.ui.screens

import androidx.compose.runtime.MutableState
import com.dalsavel.prestamo.data.SaldoCapital

internal class CarteraCapital(
    private val s: SaldoCapital,
    private val cartera: MutableState<SaldoCapital?>,
) : Function0<Unit> {

    override fun invoke() {
        cartera.value = s
    }
}
