package com.dalsavel.prestamo.domain

import com.dalsavel.prestamo.data.Cuota
import com.dalsavel.prestamo.data.Prestamo
import java.time.LocalDate
import java.util.Locale
import java.util.UUID

object PrestamoAbierto {

    const val TIPO = "ABIERTO"

    /** "Vence" del registro de saldo: una fecha muy lejana. */
    const val VENCE_SALDO = 4_102_444_800_000L

    fun esAbierto(p: Prestamo?): Boolean = p?.tipo == TIPO

    /**
     * A balance record needs both numero 0 and a due date at or past VENCE_SALDO; either alone
     * counts as an interest period.
     */
    fun esSaldo(c: Cuota): Boolean = c.numero == 0 && c.fechaVencimiento >= VENCE_SALDO

    fun cuotaSaldo(cuotas: List<Cuota>): Cuota? = cuotas.firstOrNull { esSaldo(it) }

    /** Lo que alguna vez se prestó y todavía se debe. */
    fun saldoCapital(cuotas: List<Cuota>): Double {
        val s = cuotaSaldo(cuotas) ?: return 0.0
        // Overpaying the balance record yields 0, never a negative balance.
        return CalculadoraPrestamo.redondear(maxOf(0.0, s.capital - s.montoPagado))
    }

    /** Interés pendiente de todos los períodos, ya computados. */
    fun interesPendiente(cuotas: List<Cuota>): Double {
        val periodos = cuotas.filter {
            !esSaldo(it) && it.estado != "PAGADA" && it.estado != "ANULADA"
        }
        // Each open period is floored at 0 on its own, so an overpaid period cannot offset
        // another.
        return CalculadoraPrestamo.redondear(periodos.sumOf { maxOf(0.0, it.capital + it.interes + it.recargo - it.montoPagado) })
    }

    /** El interés del período más viejo pendiente. */
    fun minimo(cuotas: List<Cuota>): Double {
        val periodo = cuotas
            .filter { !esSaldo(it) && it.estado != "PAGADA" && it.estado != "ANULADA" }
            .minByOrNull { it.numero } ?: return 0.0
        // Only the lowest-numbered open period counts, and its capital is left out. No open period
        // gives 0.
        return CalculadoraPrestamo.redondear(maxOf(0.0, periodo.interes + periodo.recargo - periodo.montoPagado))
    }

    /** Interés que genera el saldo con la configuración dada, ya redondeado. */
    fun interesDelPeriodo(p: Prestamo, saldoCapital: Double, interesAtrasado: Double): Double {
        // A positive fixed amount overrides the rate; null or zero falls through. Compound
        // example: balance 10,000, overdue 500, rate 5 gives 525.
        p.interesFijo?.takeIf { it > 0 }?.let { return CalculadoraPrestamo.redondear(it) }
        val base = if (p.compuesto == true) saldoCapital + interesAtrasado else saldoCapital
        return CalculadoraPrestamo.redondear(base * p.tasaInteres / 100.0)
    }

    /** Vencimiento del período n, contando por la frecuencia desde el inicio. */
    fun venceDelPeriodo(p: Prestamo, n: Int): LocalDate =
        CalculadoraPrestamo.calcularFechas(
            CalculadoraPrestamo.aLocalDate(p.fechaInicio), p.frecuencia, n, false, p.diaCobro
        ).last()

    /** UUID determinista del período n. */
    fun uuidPeriodo(prestamoUuid: String, n: Int): String =
        UUID.nameUUIDFromBytes("$prestamoUuid|interes|$n".toByteArray()).toString()

    /**
     * Name-based UUIDs are deterministic: the same loan always maps to the same id, and the
     * "saldo" suffix keeps it apart from period ids.
     */
    fun uuidSaldo(prestamoUuid: String): String =
        UUID.nameUUIDFromBytes("$prestamoUuid|saldo".toByteArray()).toString()

    /** "5 % quincenal sobre el saldo" / "RD$ 1,500.00 fijo · mensual". */
    fun textoInteres(p: Prestamo): String {
        val fr = Frecuencias.singular(p.frecuencia)
        p.interesFijo?.takeIf { it > 0 }?.let {
            return "RD$ ${"%,.2f".format(Locale.US, it)} fijo · $fr"
        }
        // Trailing zeros go: 5.00 becomes "5", 2.50 becomes "2.5".
        val tasa = "%.2f".format(Locale.US, p.tasaInteres).trimEnd('0').trimEnd('.')
        return "$tasa % $fr sobre el saldo" + if (p.compuesto == true) " (compuesto)" else ""
    }
}
