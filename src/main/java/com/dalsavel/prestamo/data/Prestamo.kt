package com.dalsavel.prestamo.data

/**
 * The uuid default runs on each construction, but copy() keeps the existing uuid because its
 * defaults are the current values. Equality covers every field, including uuid.
 */
data class Prestamo(
    val id: Long = 0,
    val deudorId: Long,
    val garanteId: Long? = null,
    val zonaId: Long? = null,
    val grupoId: Long? = null,
    val monto: Double,
    val tasaInteres: Double,
    val frecuencia: String,
    val numeroCuotas: Int,
    val fechaInicio: Long,
    val tipoRecargo: String = "NINGUNO",
    val valorRecargo: Double = 0.0,
    val diasGracia: Int = 0,
    val diaCobro: Int? = null,
    val estado: String = "ACTIVO",
    val creadoPor: Long? = null,
    val uuid: String = nuevoUuid(),
    val capitalId: Long? = null,
    val origen: String? = null,
    val nota: String? = null,
    val pagosAnteriores: String? = null,
    val tipo: String? = null,
    val interesFijo: Double? = null,
    val compuesto: Boolean? = null
)
