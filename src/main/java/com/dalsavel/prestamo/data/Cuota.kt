package com.dalsavel.prestamo.data

/**
 * A fresh uuid is generated per instance unless one is passed explicitly.
 */
data class Cuota(
    val id: Long = 0,
    val prestamoId: Long,
    val numero: Int,                  // 1..n
    val fechaVencimiento: Long,       // millis
    val capital: Double,
    val interes: Double,
    val recargo: Double = 0.0,        // cargos por mora
    val montoPagado: Double = 0.0,
    val estado: String = "PENDIENTE",
    val uuid: String = nuevoUuid()
)
