/*
 * Shows the plan dialog's send label from the shared `enviando` flag.
 */
package com.dalsavel.prestamo.ui.agente

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** ‣ Etiqueta del botón "Enviar"/"Enviando…" del diálogo de plan. */
internal class DialogoPlanEnviarContent(private val enviando: MutableState<Boolean>) {
    @Composable
    operator fun RowScope.invoke() {
        // Reading the `MutableState` here makes the label recompose as soon as sending starts or
        // ends.
        Text(if (enviando.value) "Enviando…" else "Enviar")
    }
}
