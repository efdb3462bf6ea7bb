/*
 * Pairs a readiness flag with the message to show for it.
 */
package com.dalsavel.prestamo.ui.screens

data class EstadoEncuadre(
    val listo: Boolean,
    val mensaje: String
)
