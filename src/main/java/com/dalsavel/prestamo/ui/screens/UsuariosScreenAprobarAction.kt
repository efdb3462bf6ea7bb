package com.dalsavel.prestamo.ui.screens

import com.dalsavel.prestamo.data.Usuario

/**
 * Listener de "Aprobar". Recibe el rol elegido y delega la aprobación
 * al ViewModel.
 * @param vm viewmodel.
 * @param u usuario siendo aprobado.
 */
class UsuariosScreenAprobarAction(
    private val vm: UsuariosViewModel,
    private val u: Usuario,
) : (String) -> Unit {
    /**
     * u is fixed at construction; rol is passed through unchanged, with no validation here.
     */
    override fun invoke(rol: String) { vm.aprobar(u, rol) }
}
