package com.dalsavel.prestamo.ui.screens

import androidx.compose.runtime.MutableState
import com.dalsavel.prestamo.data.Usuario

/**
 * Lambda invocada por el botón "Eliminar" en la card del miembro.
 * @param u usuario a eliminar.
 * @param eliminarA estado que se setea.
 */
class UsuariosScreenEliminarAction(
    private val u: Usuario,
    private val eliminarA: MutableState<Usuario?>,
) : () -> Unit {
    /**
     * Only marks u as the deletion target; this call itself deletes nothing. Readers of eliminarA
     * recompose.
     */
    override fun invoke() { eliminarA.value = u }
}
