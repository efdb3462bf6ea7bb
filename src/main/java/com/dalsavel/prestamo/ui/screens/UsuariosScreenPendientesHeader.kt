/*
 * Supplies the pending-approval section header as a composable item-content lambda over
 * LazyItemScope, which it never reads.
 */
package com.dalsavel.prestamo.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.dalsavel.prestamo.data.Usuario

/**
 * Encabezado "Pendientes de aprobación (N)".
 * @param pendientes lista completa para contar.
 */
class UsuariosScreenPendientesHeader(
    private val pendientes: List<Usuario>,
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        // The count is the size of the list captured at construction, so a changed list needs a
        // new instance; an empty list shows (0).
        Text(
            "Pendientes de aprobación (${pendientes.size})",
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleMedium,
        )
    }
}
