package com.dalsavel.prestamo.ui.screens

import androidx.compose.runtime.MutableState
import com.dalsavel.prestamo.data.Usuario

/**
 * Lambda invocada por el botón "Editar".
 * @param u usuario a editar.
 * @param editarA estado que se setea.
 */
class UsuariosScreenEditarAction(
    private val u: Usuario,
    private val editarA: MutableState<Usuario?>,
) : () -> Unit {
    /**
     * Only stores u; nothing is edited by this call. Readers of editarA recompose on change.
     */
    override fun invoke() { editarA.value = u }
}
