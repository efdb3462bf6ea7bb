package com.dalsavel.prestamo.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.dalsavel.prestamo.data.ClienteMonto

// Fila de la lista de clientes, coloreada según el estado
internal class RendimientoItem(
    private val items: List<ClienteMonto>,
    private val estado: String
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must be below items.size, or items[index] throws IndexOutOfBoundsException.
        val cm = items[index]
        // Every row gets the same color, taken from estado.
        FilaCliente(cm, colorEstado(estado))
    }
}
