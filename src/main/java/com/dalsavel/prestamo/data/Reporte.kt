/*
 * Holds one report's results: a payment summary, per-zone and per-collector totals, portfolio
 * figures, and an evolution series.
 */
package com.dalsavel.prestamo.data

import java.time.LocalDate

/**
 * Each evolucion entry pairs a date with an amount.
 */
data class Reporte(
    val resumen: ResumenPagos,
    val cobradoZona: List<ItemTotal>,
    val cobradoCobrador: List<ItemTotal>,
    val carteraTotal: Double,
    val carteraZona: List<ItemTotal>,
    val atrasosZona: List<ItemTotal>,
    val evolucion: List<Pair<LocalDate, Double>>,
)
