package com.dalsavel.prestamo.data

import com.dalsavel.prestamo.domain.CalculadoraPrestamo

/**
 * Per-capital totals. Every derived value passes through CalculadoraPrestamo.redondear, so it can
 * differ slightly from the raw sum of the fields.
 */
data class SaldoCapital(
    val capital: Capital,
    val aportado: Double = 0.0,
    val retirado: Double = 0.0,
    val prestado: Double = 0.0,        // préstamos nuevos entregados desde este capital
    val capitalCobrado: Double = 0.0,
    val gananciaCobrada: Double = 0.0,
    val gastos: Double = 0.0,
    val gananciaRetirada: Double = 0.0,
    val ajustes: Double = 0.0,
    val anulado: Double = 0.0,
    val perdidas: Double = 0.0,        // pérdidas por préstamos incobrables.
    val trasladoEntrada: Double = 0.0,  // préstamos recibidos de otro capital.
    val trasladoSalida: Double = 0.0,   // préstamos pasados a otro capital.
    val cartera: Double = 0.0,         // préstamos preexistentes entregados aquí
    val carteraRegistrada: Double = 0.0,
    val disponible: Double = 0.0,
    val gananciaPorRetirar: Double = 0.0,
    val movimientos: Int = 0,
) {
    /** Dinero real del capital que está prestado en la calle. */
    val enLaCalle: Double
        get() = CalculadoraPrestamo.redondear(
            prestado + cartera + trasladoEntrada
                - capitalCobrado - anulado - perdidas - trasladoSalida
        )
    /**
     * A capital with no declared portfolio counts as 0, so carteraFalta turns negative once
     * anything is registered: 0 − 200 = −200.
     */
    val carteraDeclarada: Double get() = capital.carteraDeclarada ?: 0.0
    val carteraFalta: Double
        get() = CalculadoraPrestamo.redondear(carteraDeclarada - carteraRegistrada)
    val gananciaNeta: Double
        get() = CalculadoraPrestamo.redondear(gananciaCobrada - gastos)
    /** Plata real + préstamos vivos + ganancia por retirar. */
    val valorTotal: Double
        get() = CalculadoraPrestamo.redondear(disponible + enLaCalle + gananciaPorRetirar)
}
