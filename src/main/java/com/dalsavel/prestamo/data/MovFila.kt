package com.dalsavel.prestamo.data

/**
 * Una fila del libro contable del capital (una por movimiento), con el estado
 * del capital ya calculado tras aplicar ese movimiento.
 */
data class MovFila(
    val id: Long,
    val fecha: Long,
    val capitalId: Long,
    val capital: String,
    val tipo: String,
    val monto: Double,
    val nota: String?,
    val usuario: String?,
    val cliente: String?,
    val prestamoId: Long?,
    val efectoDisponible: Double,   // cambio de disponible que produjo
    val efectoGanancia: Double,   // cambio de ganancia que produjo
    val disponibleDespues: Double,
)
