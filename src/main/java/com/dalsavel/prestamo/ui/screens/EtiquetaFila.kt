/*
 * Draws a short semibold label in the given color, padded 8dp sideways and 3dp above and below,
 * using the theme's labelSmall style.
 */
package com.dalsavel.prestamo.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Texto de la etiqueta de color de una fila de auditoría. */
@Composable
fun EtiquetaFila(etiqueta: String, color: Color) {
    // The color and fontWeight passed here take precedence over the color and weight that
    // labelSmall would otherwise supply.
    Text(
        etiqueta,
        modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
        color = color,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.labelSmall,
    )
}
