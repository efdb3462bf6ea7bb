/*
 * Renders one client of a lazy list as a rounded, bordered card. Tapping the card writes that
 * client into the shared `abierto` state, so whoever holds that state learns which client was
 * opened.
 */
package com.dalsavel.prestamo.ui.agente

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

/** Tarjeta de un cliente en la lista; al pulsarla se marca como abierto. */
internal class ClientesItem(
    private val items: List<AgCliente>,
    private val abierto: MutableState<AgCliente?>,
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // `index` must be below `items.size`, or this throws, so the list's item count has to
        // match `items`.
        val c = items[index]
        // Keyed on `c`, the same lambda is reused while this row shows the same client and is
        // rebuilt when it shows another.
        val onClick = remember(c) { { abierto.value = c } }
        // Clipping before `clickable` keeps the touch ripple inside the 16dp corners.
        Card(
            modifier = Modifier.clip(RoundedCornerShape(16.dp)).clickable(onClick = onClick),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
        ) { ClienteCardContent(c) }
    }
}
