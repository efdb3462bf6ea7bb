package com.dalsavel.prestamo.ui.screens

import com.dalsavel.prestamo.data.Usuario

/**
 * Lambda invocada al cambiar el estado "Activo" de un miembro.
 * Delega al ViewModel.
 * @param vm viewmodel.
 * @param u usuario al que se le cambia el estado.
 */
class UsuariosScreenCambiarActivoAction(
    private val vm: UsuariosViewModel,
    private val u: Usuario,
) : (Boolean) -> Unit {
    /**
     * activo is the requested new value, passed straight through with the u fixed at construction.
     */
    override fun invoke(activo: Boolean) { vm.cambiarActivo(u, activo) }
}
