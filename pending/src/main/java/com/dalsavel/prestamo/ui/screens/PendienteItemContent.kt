/*
 * Draws the lazy-list row at index i by looking up that user, reading the assignable roles from
 * Sesion, and giving PendienteCard approve and reject callbacks that forward the user to the view
 * model.
 */
package com.dalsavel.prestamo.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import com.dalsavel.prestamo.data.Sesion
import com.dalsavel.prestamo.data.Usuario

// Item content of the pending users list: one PendienteCard per user.
private class PendienteItemContent(
    private val items: List<Usuario>,
    private val vm: UsuariosViewModel,
) {
    @Composable
    fun invoke(scope: LazyItemScope, i: Int) {
        val p = items[i]
        val roles = Sesion.rolesAsignables
        // Keyed on vm and the user, so the callback is rebuilt when a different user lands at this
        // index.
        val onAprobar: (String) -> kotlin.Unit = remember(vm, p) {
            { rol ->
                vm.aprobar(p, rol) { }
            }
        }
        val onRechazar: () -> kotlin.Unit = remember(vm, p) {
            {
                vm.rechazar(p) { }
            }
        }
        PendienteCard(p, roles, onAprobar, onRechazar)
    }
}
