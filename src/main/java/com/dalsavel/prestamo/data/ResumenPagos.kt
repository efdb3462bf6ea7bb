package com.dalsavel.prestamo.data

/**
 * Agregados de pagos para el resumen de cobro: total cobrado, número de
 * pagos y total de descuentos.
 */
data class ResumenPagos(
    val total: Double,
    val cantidad: Int,
    val descuentos: Double,
)
