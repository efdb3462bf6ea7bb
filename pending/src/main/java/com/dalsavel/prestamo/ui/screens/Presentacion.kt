/*
 * Groups an icon, a color, a title and a detail text into one value that only this file can use.
 */
package com.dalsavel.prestamo.ui.screens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

private data class Presentacion(
    val icono: ImageVector,
    val color: Color,
    val titulo: String,
    val detalle: String
)
