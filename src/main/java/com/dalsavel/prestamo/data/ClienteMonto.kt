package com.dalsavel.prestamo.data

/**
 * Cliente con un monto asociado y su detalle.
 *
 * @property nombre Nombre del cliente.
 * @property monto Monto del cliente.
 * @property detalle Texto descriptivo del monto.
 */
data class ClienteMonto(
    val nombre: String,
    val monto: Double,
    val detalle: String,
)
