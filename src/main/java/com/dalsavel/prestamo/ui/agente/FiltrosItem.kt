/*
 * Shows a horizontally scrollable row of filter chips inside a lazy list item, bound to a shared
 * string state that holds the selected filter key. Clicking a chip writes its key into that state,
 * and every chip compares its own key with the state, so only the matching chip is shown as
 * selected, or none if the value matches no key.
 */
package com.dalsavel.prestamo.ui.agente

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class FiltrosItem(
    private val filtro: MutableState<String>,
) {

    @Composable
    operator fun LazyItemScope.invoke() {
        // Horizontal scrolling keeps every chip reachable when the row is wider than the item.
        Row(
            Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The first element of each pair is the key stored in the state; the second is the
            // visible label.
            val opciones = listOf(
                "todos" to "Todos",
                "aldia" to "Al día",
                "atencion" to "Por renovar",
                "prueba" to "En prueba",
            )
            for ((valor, texto) in opciones) {
                FilterChip(
                    selected = filtro.value == valor,
                    onClick = { filtro.value = valor },
                    label = { Text(texto) },
                )
            }
        }
    }
}
