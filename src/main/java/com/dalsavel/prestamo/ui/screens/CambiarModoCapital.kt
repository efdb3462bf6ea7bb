/*
 * One-argument callback that passes a chosen mode and the capital's id to the view model.
 */
package com.dalsavel.prestamo.ui.screens

import com.dalsavel.prestamo.data.SaldoCapital

internal class CambiarModoCapital(
    private val vm: CapitalesViewModel,
    private val s: SaldoCapital,
) : Function1<String, Unit> {

    override fun invoke(modo: String) {
        vm.cambiarModo(s.capital.id, modo)
    }
}
