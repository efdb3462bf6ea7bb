/*
 * Holds one commission entry tied to a client id, with base, percentage, amount and status.
 */
package com.dalsavel.prestamo.ui.agente

data class AgComision(
    val id: Long, val clienteId: Long, val codigo: String?, val negocio: String?,
    val momento: Long, val concepto: String, val base: Double, val porcentaje: Double,
    val monto: Double, val estado: String
)
