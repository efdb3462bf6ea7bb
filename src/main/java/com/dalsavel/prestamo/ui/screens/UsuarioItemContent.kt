package com.dalsavel.prestamo.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.dalsavel.prestamo.data.Usuario

// Item content of the active users list: one UsuarioCard per user.
private class UsuarioItemContent(
    private val items: List<Usuario>,
    private val vm: UsuariosViewModel,
    private val cambiarA: MutableState<Usuario?>,
    private val editarA: MutableState<Usuario?>,
    private val eliminarA: MutableState<Usuario?>,
) {
    @Composable
    fun invoke(scope: LazyItemScope, i: Int) {
        val u = items[i]
        // Keyed on vm and u, so a new user at this index never changes the previous user's state.
        val onActivo: (Boolean) -> kotlin.Unit = remember(vm, u) {
            { activo ->
                vm.cambiarActivo(u, activo)
            }
        }
        // Stores u in the shared state rather than acting at once; a later selection overwrites an
        // earlier one.
        val onCambiar: () -> kotlin.Unit = remember(u) {
            {
                cambiarA.value = u
            }
        }
        val onEditar: () -> kotlin.Unit = remember(u) {
            {
                editarA.value = u
            }
        }
        val onEliminar: () -> kotlin.Unit = remember(u) {
            {
                eliminarA.value = u
            }
        }
        UsuarioCard(u, onActivo, onCambiar, onEditar, onEliminar)
    }
}
