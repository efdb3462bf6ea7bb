/*
 * Holds one indicator's title, value, detail text and display color.
 */
package com.dalsavel.prestamo.ui.screens

import androidx.compose.ui.graphics.Color

private data class Kpi(val titulo: String, val valor: String, val detalle: String, val color: Color)
