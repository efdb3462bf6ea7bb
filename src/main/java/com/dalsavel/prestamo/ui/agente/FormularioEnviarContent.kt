/*
 * Shows the request form's send label from the shared `enviando` flag.
 */
package com.dalsavel.prestamo.ui.agente

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** ‣ Etiqueta del botón "Enviar"/"Enviando…" del formulario de solicitud. */
internal class FormularioEnviarContent(private val enviando: MutableState<Boolean>) {
    @Composable
    operator fun RowScope.invoke() {
        // The label switches as soon as the `enviando` flag changes, because this line reads the
        // state directly.
        Text(if (enviando.value) "Enviando…" else "Enviar")
    }
}
