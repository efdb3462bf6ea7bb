package com.dalsavel.prestamo.data

import com.dalsavel.prestamo.domain.CalculadoraPrestamo
import java.time.LocalDate

/**
 * Datos de la pantalla de Capital de un periodo. Las propiedades
 * derivadas suman los saldos de cada capital.
 */
data class ReporteCapital(
    val periodo: PeriodoCapital,
    val desde: LocalDate?,
    val hasta: LocalDate,
    val capitalId: Long?,
    val saldos: List<SaldoCapital>,
    val enPeriodo: Map<String, Double>,
    val movimientos: List<MovFila>,
    val cobradores: List<CobradorCapital>,
    val descuadres: List<Descuadre>,
    val descuadresPorCobrador: List<DescuadreCobrador>, // agrupados por cobrador
    val meses: List<MesCapital>,
) {
    /**
     * Rounds only the final sum, not each saldo, so rounding errors do not pile up across
     * capitals.
     */
    private fun suma(f: (SaldoCapital) -> Double) = CalculadoraPrestamo.redondear(saldos.sumOf(f))

    val aportado get() = suma { it.aportado }
    /**
     * Counts withdrawn profit as withdrawn too, not only withdrawn capital.
     */
    val retirado get() = suma { it.retirado + it.gananciaRetirada }
    val enLaCalle get() = suma { it.enLaCalle }
    val disponible get() = suma { it.disponible }
    val gananciaPorRetirar get() = suma { it.gananciaPorRetirar }
    val gananciaNeta get() = suma { it.gananciaNeta }
    val gastos get() = suma { it.gastos }
    val valorTotal get() = suma { it.valorTotal }

    /** Total del periodo para un tipo de movimiento, 0 si no hubo. */
    fun periodo(tipo: String) = enPeriodo[tipo] ?: 0.0

    /** Ganancia generada (cobrada) en el periodo, menos los gastos. */
    val gananciaPeriodo
        get() = CalculadoraPrestamo.redondear(
            periodo("COBRO_GANANCIA") - periodo("GASTO"),
        )

    /**
     * Totals come from the per-cobrador grouping, not from the raw descuadres list.
     */
    val totalFaltante get() = CalculadoraPrestamo.redondear(descuadresPorCobrador.sumOf { it.faltante })
    val totalSobrante get() = CalculadoraPrestamo.redondear(descuadresPorCobrador.sumOf { it.sobrante })
}
