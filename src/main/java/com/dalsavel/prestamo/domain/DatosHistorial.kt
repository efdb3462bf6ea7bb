package com.dalsavel.prestamo.domain

/** Historial de pago de un cliente a una fecha de corte: lo que lee el puntaje. */
data class DatosHistorial(
    val vencidas: Int,
    val aTiempo: Int,
    val atrasadasAhora: Int,
    val prestamosCerrados: Int,
    val prestamosRenovados: Int,
    val totalPagado: Double,
)
