package com.dalsavel.prestamo.domain

import com.dalsavel.prestamo.data.Cuota
import com.dalsavel.prestamo.data.Prestamo
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.TemporalAdjusters

/**
 * Lógica de cálculo de préstamos.
 * Método: interés simple sobre el monto total (tasa fija sobre el capital).
 *
 *   Interés total = monto × (tasa / 100)
 *   Total a pagar = monto + Interés total
 *   Cada cuota se divide en capital + interés iguales.
 */
object CalculadoraPrestamo {

    data class Resumen(
        val totalInteres: Double,
        val totalAPagar: Double,
        val valorCuota: Double,
    )

    /**
     * Both conversions use the system default zone, so a date survives the round trip through
     * millis only while that zone is unchanged.
     */
    private val zona: ZoneId = ZoneId.systemDefault()

    /** Redondea a 2 decimales (centavos). */
    fun redondear(valor: Double): Double = Math.round(valor * 100.0) / 100.0

    fun aLocalDate(millis: Long): LocalDate =
        Instant.ofEpochMilli(millis).atZone(zona).toLocalDate()

    fun aMillis(fecha: LocalDate): Long =
        fecha.atStartOfDay(zona).toInstant().toEpochMilli()

    /** Resumen de un préstamo dado monto, tasa y número de cuotas. */
    fun resumen(monto: Double, tasaInteres: Double, numeroCuotas: Int): Resumen {
        // Example: monto 10000 at tasa 20 with 12 cuotas gives interest 2000, total 12000 and
        // valorCuota 1000.
        val interes = redondear(tasaInteres * monto / 100.0)
        val total = redondear(monto + interes)
        // valorCuota is the even split before rounding is absorbed, so it can differ by cents from
        // the installments in generarCuotas.
        return Resumen(interes, total, redondear(total / numeroCuotas))
    }

    /**
     * Genera la tabla de cuotas. La última cuota absorbe los centavos de
     * redondeo para que la suma cuadre exactamente con el total a pagar.
     */
    fun generarCuotas(prestamo: Prestamo, saltarDomingos: Boolean = false): List<Cuota> {
        val n = prestamo.numeroCuotas
        val fechas = calcularFechas(
            inicio = aLocalDate(prestamo.fechaInicio),
            frecuencia = prestamo.frecuencia,
            n = n,
            saltarDomingos = saltarDomingos,
            diaCobro = prestamo.diaCobro,
        )
        val interesTotal = redondear(prestamo.monto * prestamo.tasaInteres / 100.0)

        // Example: monto 1000 over 3 installments gives capitalBase 333.33, and the last
        // installment takes 333.34.
        val capitalBase = redondear(prestamo.monto / n)
        val interesBase = redondear(interesTotal / n)
        var pagadoCapital = 0.0
        var pagadoInteres = 0.0

        // With n equal to 0 there are no dates, so the result is empty.
        return fechas.mapIndexed { i, fecha ->
            val esUltima = i == n - 1
            // The last installment takes whatever remains, so capital sums to monto and interest
            // to interesTotal to the cent.
            val capital = if (esUltima) redondear(prestamo.monto - pagadoCapital) else capitalBase
            val interes = if (esUltima) redondear(interesTotal - pagadoInteres) else interesBase
            pagadoCapital += capital
            pagadoInteres += interes
            Cuota(
                prestamoId = prestamo.id,
                numero = i + 1,
                fechaVencimiento = aMillis(fecha),
                capital = capital,
                interes = interes,
            )
        }
    }

    /** Fechas de vencimiento para cada cuota según la frecuencia. */
    fun calcularFechas(
        inicio: LocalDate,
        frecuencia: String,
        n: Int,
        saltarDomingos: Boolean,
        diaCobro: Int?,
    ): List<LocalDate> = when (frecuencia) {
        "DIARIO" -> buildList {
            var actual = inicio
            while (size < n) {
                // Advancing before adding means inicio itself is never a due date. Skipped Sundays
                // do not count toward n.
                actual = actual.plusDays(1)
                if (saltarDomingos && actual.dayOfWeek == DayOfWeek.SUNDAY) continue
                add(actual)
            }
        }
        "SEMANAL" -> {
            val primera = if (diaCobro != null) {
                // next() is strictly after inicio, so a start on the same weekday puts the first
                // payment 7 days later. Values outside 1..7 throw.
                inicio.with(TemporalAdjusters.next(DayOfWeek.of(diaCobro)))
            } else {
                inicio.plusWeeks(1)
            }
            List(n) { primera.plusWeeks(it.toLong()) }
        }
        "CADA15" -> List(n) { inicio.plusDays(15L * (it + 1)) }
        "QUINCENAL" -> fechasQuincenales(inicio, n)
        else -> List(n) { inicio.plusMonths((it + 1).toLong()) }
    }

    /** Calendario quincenal: día 15 y día 30 (o fin de mes) de cada mes. */
    fun fechasQuincenales(inicio: LocalDate, n: Int): List<LocalDate> {
        val resultado = mutableListOf<LocalDate>()
        var mes = inicio.withDayOfMonth(1)
        while (resultado.size < n) {
            // February ends on its last day. Months with 31 days use the 30th.
            val fin = mes.withDayOfMonth(minOf(30, mes.lengthOfMonth()))
            for (d in listOf(mes.withDayOfMonth(15), fin)) {
                // Only dates strictly after inicio count. A start on the 15th first pays on the
                // 30th.
                if (d.isAfter(inicio) && resultado.size < n) resultado.add(d)
            }
            mes = mes.plusMonths(1)
        }
        return resultado
    }

    /**
     * Calcula el recargo de una cuota vencida, respetando los días de
     * gracia. Devuelve 0 si aún está en gracia o si no aplica.
     */
    fun calcularRecargo(prestamo: Prestamo, cuota: Cuota, hoy: LocalDate = LocalDate.now()): Double {
        if (prestamo.tipoRecargo == "NINGUNO") return 0.0
        val fechaConGracia = aLocalDate(cuota.fechaVencimiento).plusDays(prestamo.diasGracia.toLong())
        // The last grace day is still exempt. The surcharge is a flat amount, not per day late.
        if (!hoy.isAfter(fechaConGracia)) return 0.0
        return when (prestamo.tipoRecargo) {
            "PORCENTAJE" -> redondear((cuota.capital + cuota.interes) * prestamo.valorRecargo / 100.0)
            "FIJO" -> redondear(prestamo.valorRecargo)
            else -> 0.0
        }
    }
}
