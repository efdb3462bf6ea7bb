/*
 * Callback that asks the view model to assign loans to one capital.
 */
package com.dalsavel.prestamo.ui.screens

import androidx.compose.runtime.MutableState
import com.dalsavel.prestamo.data.SaldoCapital

internal class AsignarCapital(
    private val vm: CapitalesViewModel,
    private val s: SaldoCapital,
    private val aviso: MutableState<String?>,
) : Function0<Unit> {

    override fun invoke() {
        // The count the view model passes back becomes the shared notice message.
        vm.asignar(s.capital.id) { i -> aviso.value = "${i} préstamo(s) asignados a ${s.capital.nombre}, con su historial de cobros." }
    }
}
