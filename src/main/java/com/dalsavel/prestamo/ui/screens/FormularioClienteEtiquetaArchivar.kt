/*
 * Supplies the archive button's label, which flips with the client's current state.
 */
package com.dalsavel.prestamo.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.dalsavel.prestamo.data.Persona

internal class FormularioClienteEtiquetaArchivar(
    private val persona: Persona,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // RowScope becomes the receiver, so the Text is laid out inside the caller's row.
        with(scope) {
            // For example, an archived persona shows "Reactivar cliente".
            Text(if (persona.archivado) "Reactivar cliente" else "Archivar cliente")
        }
    }
}
