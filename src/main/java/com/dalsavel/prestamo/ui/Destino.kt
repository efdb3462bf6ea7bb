/*
 * Bundles a route string with a display title and a Compose vector icon.
 */
package com.dalsavel.prestamo.ui

import androidx.compose.ui.graphics.vector.ImageVector

data class Destino(val ruta: String, val titulo: String, val icono: ImageVector)
