package com.dalsavel.prestamo.data

import java.time.LocalDate

/**
 * Resultado del informe por rango: lo cobrado, las colocaciones, la cartera,
 * desglose por cobrador/zona, ganancia, rendimiento, mora, serie en el
 * tiempo y mejores pagadores.
 */
data class Rendimiento(
    val desde: LocalDate,
    val hasta: LocalDate,
    // --- COBRADO (dinero que entró) ---------------------------------------
    val cobrado: Double,            // todo lo cobrado en el rango
    val capitalRecuperado: Double,  // la porción de amortización del capital
    val interesGanado: Double,      // interés ganado
    val recargosCobrados: Double,   // recargos cobrados
    val descuentos: Double,         // descuentos dados
    val pagos: Int,
    val pagosATiempo: Int,
    // --- COLOCACIONES -------------------------------------------------------
    val capitalPrestado: Double,
    val prestamosNuevos: Int,
    // --- CARTERA ACTUAL ------------------------------------------------------
    val cartera: Double,
    val mora: Double,
    // --- BREAKDOWN de la cartera ---------------------------------------------
    val carteraEstado: List<Porcion>,
    val clientesPorEstado: Map<String, List<ClienteMonto>>,
    // --- TIEMPO --------------------------------------------------------------
    val serie: List<PuntoRend>,
    val porDia: Boolean,
    // --- DESGLOSES -----------------------------------------------------------
    val porCobrador: List<Porcion>,
    val porZona: List<Porcion>,
    val mejoresPagadores: List<ClienteMonto>
) {
    /** Ganancia del periodo, sin contar el capital recuperado. */
    val ganancia: Double get() = interesGanado + recargosCobrados

    /** Ganancia como porcentaje del capital recuperado en el periodo. */
    val rendimiento: Double get() = if (capitalRecuperado > 0) ganancia / capitalRecuperado * 100 else 0.0

    /**
     * Share of the current portfolio in arrears, as a percentage. For example, mora 500 over
     * cartera 10000 gives 5.0. Returns 0 when there is no portfolio, which avoids dividing by
     * zero.
     */
    val moraPct: Double get() = if (cartera > 0) mora / cartera * 100 else 0.0

    /**
     * Percentage of payments made on time. For example, 8 of 10 gives 80.0. Returns 0 when there
     * were no payments.
     */
    val puntualidad: Double get() = if (pagos > 0) pagosATiempo * 100.0 / pagos else 0.0

    /**
     * True only with no payments, no new loans and no positive portfolio. A negative cartera also
     * counts as empty.
     */
    val vacio: Boolean get() = pagos == 0 && prestamosNuevos == 0 && cartera <= 0
}
