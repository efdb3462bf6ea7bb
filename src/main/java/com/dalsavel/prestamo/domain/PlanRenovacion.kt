package com.dalsavel.prestamo.domain

/** Resultado del cálculo de una renovación de préstamo. */
data class PlanRenovacion(
    val montoNuevo: Double,
    val saldoAnterior: Double,
    val pena: Double,
    val interes: Double,
    val principal: Double,
    val tasaEfectiva: Double,
    val total: Double
)
