package com.dalsavel.prestamo.ui.screens

import androidx.compose.runtime.MutableState
import com.dalsavel.prestamo.data.Usuario

/**
 * Lambda que marca al usuario como destino del cambio de rol.
 * @param u usuario al que se le quiere cambiar el rol.
 * @param cambiarA estado que se setea.
 */
class UsuariosScreenCambiarAAction(
    private val u: Usuario,
    private val cambiarA: MutableState<Usuario?>,
) : () -> Unit {
    /**
     * Only records u as the target; no role is changed here. Readers of cambiarA recompose.
     */
    override fun invoke() { cambiarA.value = u }
}
