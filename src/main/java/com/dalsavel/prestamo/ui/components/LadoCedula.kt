/*
 * Identity card sides, each with a display label, prefix and detail.
 */
package com.dalsavel.prestamo.ui.components

enum class LadoCedula(val etiqueta: String, val prefijo: String, val detalle: String) {
    FRENTE("Frente", "frente", "Número de cédula"),
    REVERSO("Reverso", "reverso", "Nombres, fechas y dirección")
}
