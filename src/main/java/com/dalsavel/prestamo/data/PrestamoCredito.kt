package com.dalsavel.prestamo.data

import java.time.LocalDate

/** Préstamo con su historial de cuotas y el análisis de pagos (retrasos). */
data class PrestamoCredito(
    val prestamo: Prestamo,
    val puntaje: Int,
    val nivel: String,
    val cuotas: List<CuotaCredito>,
    val aTiempo: Int,
    val tarde: Int,
    val atrasadas: Int,
    val pendientes: Int,
    val atrasoPromedio: Double,
    val atrasoMaximo: Int,
    val pagado: Double,
    val pendiente: Double,
    val inicio: LocalDate,
    val fin: LocalDate?,
)
