package com.dalsavel.prestamo.data

/** Proyección mínima de un movimiento de capital. */
data class MovBasico(
    val id: Long,
    val capitalId: Long,
    val fecha: Long,
    val tipo: String,
    val monto: Double,
    val nota: String?
)
