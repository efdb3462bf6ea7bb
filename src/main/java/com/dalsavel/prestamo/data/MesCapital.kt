package com.dalsavel.prestamo.data

/**
 * Resumen de un mes: lo prestado, el capital cobrado y la ganancia.
 */
data class MesCapital(
    val etiqueta: String,
    val prestado: Double,
    val capitalCobrado: Double,
    val ganancia: Double
)
