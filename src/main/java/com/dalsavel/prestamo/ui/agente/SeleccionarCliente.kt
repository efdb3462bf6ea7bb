/*
 * A zero-argument callback, usable wherever a () -> Unit is expected, that writes its fixed client
 * into the shared nullable state.
 */
package com.dalsavel.prestamo.ui.agente

import androidx.compose.runtime.MutableState

class SeleccionarCliente(
    private val cliente: AgCliente,
    private val abierto: MutableState<AgCliente?>,
) : () -> Unit {

    override fun invoke() {
        abierto.value = cliente
    }
}
