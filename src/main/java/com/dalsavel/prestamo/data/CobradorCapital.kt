package com.dalsavel.prestamo.data

/**
 * Totales de un cobrador: lo cobrado, el capital, la ganancia y la cantidad de pagos.
 *
 * @property nombre Nombre del cobrador.
 * @property cobrado Suma cobrada por el cobrador.
 * @property capital Capital del cobrador.
 * @property ganancia Ganancia del cobrador.
 * @property pagos Cantidad de pagos del cobrador.
 */
data class CobradorCapital(
    val nombre: String,
    val cobrado: Double,
    val capital: Double,
    val ganancia: Double,
    val pagos: Int,
)
