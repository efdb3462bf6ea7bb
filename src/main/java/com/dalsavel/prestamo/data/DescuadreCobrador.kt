package com.dalsavel.prestamo.data

/**
 * Resumen de descuadre de un usuario: cuántos cierres tuvo y los
 * faltantes/sobrantes acumulados.
 */
data class DescuadreCobrador(
    val nombre: String,
    val cierres: Int,
    val faltante: Double,
    val sobrante: Double
)
