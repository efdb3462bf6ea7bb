/*
 * Renders a short Spanish help note for a lazy list item: a new business is reviewed by the
 * distributor before its activation code shows.
 */
package com.dalsavel.prestamo.ui.agente

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Drawn in bodySmall at 65% onSurface opacity, so it reads as secondary text.
 */
internal val registrarAyudaItem: @Composable LazyItemScope.() -> Unit = {
    Text(
        "Registra aquí a un negocio nuevo. Tu distribuidor lo revisa; cuando lo apruebe, verás aquí el código para activar su app y será tu cliente.",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.65f)
    )
}
