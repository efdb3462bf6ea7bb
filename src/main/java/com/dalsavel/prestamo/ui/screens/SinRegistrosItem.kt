/*
 * Shows a fixed message that the period has no records, in bodyMedium text with the caller's muted
 * color and 16dp vertical padding.
 */
package com.dalsavel.prestamo.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun LazyItemScope.SinRegistrosItem(muted: Color) {
    Text(
        "No hay registros en este periodo.",
        modifier = Modifier.padding(vertical = 16.dp),
        color = muted,
        style = MaterialTheme.typography.bodyMedium,
    )
}
