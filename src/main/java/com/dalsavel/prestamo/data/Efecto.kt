package com.dalsavel.prestamo.data

/**
 * Resumen de efectos:
 *  - [disponible]: monto disponible.
 *  - [ganancia]: ganancia correspondiente.
 */
data class Efecto(val disponible: Double, val ganancia: Double)
