package com.dalsavel.prestamo.ui.screens

import com.dalsavel.prestamo.data.Usuario

/**
 * Listener de "Rechazar". Delega el rechazo al ViewModel.
 * @param vm viewmodel.
 * @param u usuario siendo rechazado.
 */
class UsuariosScreenRechazarAction(
    private val vm: UsuariosViewModel,
    private val u: Usuario,
) : () -> Unit {
    /**
     * u is fixed at construction; each invocation calls rechazar again for that user.
     */
    override fun invoke() { vm.rechazar(u) }
}
