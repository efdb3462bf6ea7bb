/*
 * A zero-argument callback that, when invoked, writes its captured payment into the given nullable
 * state.
 */
package com.dalsavel.prestamo.ui.screens

import androidx.compose.runtime.MutableState
import com.dalsavel.prestamo.data.Pago

private class RevertirPagoAction(
    private val p: Pago,
    private val revertir: MutableState<Pago?>,
) : () -> Unit {
    override fun invoke() { revertir.value = p }
}
