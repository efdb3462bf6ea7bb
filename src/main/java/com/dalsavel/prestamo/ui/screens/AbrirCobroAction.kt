/*
 * Click handler that, when invoked, stores its cobro in abierto, replacing any previously held
 * value.
 */
package com.dalsavel.prestamo.ui.screens

import androidx.compose.runtime.MutableState
import com.dalsavel.prestamo.data.CobroItem

internal class AbrirCobroAction(
    private val c: CobroItem,
    private val abierto: MutableState<CobroItem>,
) : () -> Unit {
    override fun invoke() {
        abierto.value = c
    }
}
