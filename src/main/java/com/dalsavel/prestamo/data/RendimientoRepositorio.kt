/*
 * Builds a performance report for a date range from the loan database. Payments in the range are
 * summed and split into capital, interest and surcharge, and loans started in the range are
 * summed. Outstanding installments are classified by days overdue as of today, whatever the range.
 * generar runs every query on the IO dispatcher through consulta, accumulates totals in local
 * variables and in maps keyed by day or month bucket, then assembles one Rendimiento with a chart
 * series and breakdowns by collector, zone and client. rango supplies preset date pairs that
 * callers can pass to generar.
 */
package com.dalsavel.prestamo.data

import android.database.Cursor
import androidx.sqlite.db.SimpleSQLiteQuery
import com.dalsavel.prestamo.domain.CalculadoraPrestamo
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Informe de rendimiento por rango de fechas:
 * cobros (con su desglose), préstamos entregados en el rango y estado
 * actual de la cartera, con desgloses por cobrador, zona y cliente.
 *
 * Los cobros se atribuyen como caja (fecha + monto), y el desglose
 * capital/interés/recargo se reparte proporcionalmente sobre capital,
 * interés y recargo de la cuota de cada cobro.
 */
class RendimientoRepositorio(private val db: BaseDatos) {

    /**
     * Month abbreviations use the Spanish (Dominican Republic) locale; rotuloFecha removes any
     * periods the locale adds to them.
     */
    private val fMes = DateTimeFormatter.ofPattern("MMM", Locale("es", "DO"))
    private val fMesAnio = DateTimeFormatter.ofPattern("MMM yy", Locale("es", "DO"))
    private val fDia = DateTimeFormatter.ofPattern("d MMM", Locale("es", "DO"))

    /** Rangos rápidos: fecha-desde inclusive, fecha-hasta inclusive. */
    fun rango(p: PeriodoRend, hoy: LocalDate = LocalDate.now()): Pair<LocalDate, LocalDate> =
        when (p) {
            PeriodoRend.MES -> hoy.withDayOfMonth(1) to hoy
            // Going back three months and then forward one day makes an inclusive window of three
            // calendar months: for hoy on the 15th it starts on the 16th three months earlier.
            PeriodoRend.TRES -> hoy.minusMonths(3).plusDays(1) to hoy
            PeriodoRend.SEIS -> hoy.minusMonths(6).plusDays(1) to hoy
            PeriodoRend.ANIO -> hoy.withDayOfYear(1) to hoy
            PeriodoRend.DOCE -> hoy.minusMonths(12).plusDays(1) to hoy
            // RANGO starts out the same as MES and serves only as an initial value for a custom
            // range.
            PeriodoRend.RANGO -> hoy.withDayOfMonth(1) to hoy
        }

    suspend fun generar(desde: LocalDate, hasta: LocalDate, hoy: LocalDate = LocalDate.now()): Rendimiento =
        withContext(Dispatchers.IO) {
            val ini = CalculadoraPrestamo.aMillis(desde)
            // The day after hasta, used with "<" in every query, includes payments made at any
            // time on the last day.
            val finEx = CalculadoraPrestamo.aMillis(hasta.plusDays(1)) // exclusivo
            val dias = ChronoUnit.DAYS.between(desde, hasta)
            // A gap of up to 45 days (46 calendar days inclusive) charts one point per day. Longer
            // ranges group by the first day of each month.
            val porDia = dias <= 45

            // Buckets ordenados por clave natural (LocalDate) para graficar en orden.
            fun agrupar(f: LocalDate): LocalDate = if (porDia) f else f.withDayOfMonth(1)
            val keys = mutableListOf<LocalDate>()
            // Every bucket from desde through hasta is listed, even with no data, so the series
            // has no gaps. In monthly mode the first key is the first of desde's month, and
            // hasta's month is still included because its first day is not after hasta.
            run {
                var k = agrupar(desde)
                while (!k.isAfter(hasta)) {
                    keys += k
                    k = if (porDia) k.plusDays(1) else k.plusMonths(1)
                }
            }
            // Monthly labels show the year only when the range crosses a year boundary.
            val cambioAnio = desde.year != hasta.year

            // --- Cobros: KPIs + granularidad ---
            var cobrado = 0.0; var capPag = 0.0; var intPag = 0.0; var recPag = 0.0; var descPag = 0.0
            var nPagos = 0; var aTiempo = 0
            val cobPorKey = LinkedHashMap<LocalDate, Double>()
            val capPorKey = LinkedHashMap<LocalDate, Double>()
            val intPorKey = LinkedHashMap<LocalDate, Double>()
            consulta(
                """SELECT pg.fecha, pg.monto, pg.descuento, c.capital, c.interes, c.recargo, c.fechaVencimiento
                   FROM pagos pg INNER JOIN cuotas c ON c.id = pg.cuotaId
                   WHERE pg.fecha >= ? AND pg.fecha < ?""",
                arrayOf(ini, finEx)
            ) { c ->
                val fecha = c.getLong(0)
                val monto = c.getDouble(1)
                val base = c.getDouble(3) + c.getDouble(4) + c.getDouble(5)
                // aplic is the fraction of the installment's total that this payment covers. A
                // zero base avoids dividing by zero, and the whole payment then counts as capital.
                val aplic = if (base > 0) monto / base else 0.0
                // Example: capital 800, interest 150, surcharge 50 and a payment of 500 give aplic
                // 0.5, interest 75, surcharge 25 and capital 400. Capital is the remainder, so the
                // three parts always add up to monto.
                val int = c.getDouble(4) * aplic; val rec = c.getDouble(5) * aplic; val cap = monto - int - rec
                // Discounts are totaled separately and not subtracted from monto. A payment counts
                // as on time if its timestamp is before the due timestamp plus one day, so any
                // time on the due day qualifies.
                cobrado += monto; capPag += cap; intPag += int; recPag += rec; descPag += c.getDouble(2); nPagos++
                if (fecha < c.getLong(6) + DIA_MS) aTiempo++
                val k = agrupar(CalculadoraPrestamo.aLocalDate(fecha))
                cobPorKey[k] = (cobPorKey[k] ?: 0.0) + monto
                capPorKey[k] = (capPorKey[k] ?: 0.0) + cap
                // The interest bucket of the chart also includes surcharges.
                intPorKey[k] = (intPorKey[k] ?: 0.0) + int + rec
            }

            // --- Préstamos entregados en el rango ---
            var prestado = 0.0; var nPrest = 0
            val prestPorKey = LinkedHashMap<LocalDate, Double>()
            consulta(
                "SELECT fechaInicio, monto FROM prestamos WHERE fechaInicio >= ? AND fechaInicio < ?",
                arrayOf(ini, finEx)
            ) { c ->
                val k = agrupar(CalculadoraPrestamo.aLocalDate(c.getLong(0)))
                val m = c.getDouble(1)
                prestPorKey[k] = (prestPorKey[k] ?: 0.0) + m
                prestado += m; nPrest++
            }

            // --- Cartera al día de hoy (independiente del rango) ---
            // Guardamos por cliente el monto y la cuota que MARCA el saldo: para
            // "Al día" la de vencimiento más próximo, para los atrasos la más
            // vencida (la que ya incumplió). Así, junto al importe total,
            // mostramos la fecha/días del control.
            val hoyMs = CalculadoraPrestamo.aMillis(hoy)
            // Outstanding balance per overdue label, with all three labels present even when they
            // are zero.
            val carteraRangos = mutableMapOf(
                "Al día" to 0.0, "Atrasada 1–30 días" to 0.0, "Más de 30 días" to 0.0
            )
            // etiqueta → (idCliente → (nombre, monto total, fecha o días de atraso que definen el saldo))
            val porRango = linkedMapOf<String, LinkedHashMap<Long, Triple<String, Double, Long>>>()
            // The balance is the installment total minus montoPagado. Installments that are paid,
            // renewed or annulled are excluded.
            consulta(
                """SELECT c.fechaVencimiento, (c.capital + c.interes + c.recargo - c.montoPagado) AS p,
                          pe.nombres || ' ' || pe.apellidos AS n, pe.id
                   FROM cuotas c
                   INNER JOIN prestamos pr ON pr.id = c.prestamoId
                   INNER JOIN personas pe ON pe.id = pr.deudorId
                   WHERE c.estado NOT IN ('PAGADA', 'RENOVADA', 'ANULADA')""",
                emptyArray()
            ) { c ->
                val saldo = c.getDouble(1)
                // The threshold skips leftover fractions of a cent from floating-point arithmetic.
                if (saldo > 0.005) {
                    val fv = c.getLong(0)
                    // Days overdue are whole days by integer division. An installment due later,
                    // or overdue by less than 24 hours, counts as 0 and is "Al día". One due 36
                    // hours ago counts as 1 day.
                    val dias = if (fv < hoyMs) (hoyMs - fv) / DIA_MS else 0L
                    val etiqueta = when {
                        dias <= 0L -> "Al día"
                        dias <= 30L -> "Atrasada 1–30 días"
                        else -> "Más de 30 días"
                    }
                    carteraRangos[etiqueta] = (carteraRangos[etiqueta] ?: 0.0) + saldo
                    val porCli = porRango.getOrPut(etiqueta) { LinkedHashMap() }
                    val idCli = c.getLong(3)
                    val previo = porCli[idCli]
                    // For "Al día" the client keeps the earliest due date; for overdue labels, the
                    // largest day count. A client with installments in several labels appears
                    // under each of them.
                    val fechaRef = if (etiqueta == "Al día") minOf(previo?.third ?: Long.MAX_VALUE, fv)
                                   else maxOf(previo?.third ?: 0L, dias)
                    porCli[idCli] = Triple(c.getString(2), (previo?.second ?: 0.0) + saldo, fechaRef)
                }
            }
            // Within each label, clients are sorted by total balance, largest first. The detail
            // shows the next due date, or the days overdue with singular or plural wording.
            val clientesPorRango = porRango.mapValues { (etiqueta, porCli) ->
                porCli.values.sortedByDescending { it.second }.map { (nombre, total, ref) ->
                    val detalle = if (etiqueta == "Al día") {
                        "Próximo pago ${CalculadoraPrestamo.aLocalDate(ref).format(fDia)}"
                    } else {
                        "$ref ${if (ref == 1L) "día" else "días"} de atraso"
                    }
                    ClienteMonto(nombre, CalculadoraPrestamo.redondear(total), detalle)
                }
            }
            val carteraTotal = carteraRangos.values.sum()
            // Mora is the sum of both overdue labels; "Al día" is excluded.
            val carteraVencida = (carteraRangos["Atrasada 1–30 días"] ?: 0.0) +
                (carteraRangos["Más de 30 días"] ?: 0.0)

            // --- Desgloses (mismo rango) ---
            val cobrador = porciones(
                """SELECT COALESCE(u.nombre, 'Sin cobrador'), SUM(pg.monto)
                   FROM pagos pg LEFT JOIN usuarios u ON u.id = pg.cobradorId
                   WHERE pg.fecha >= ? AND pg.fecha < ?
                   GROUP BY pg.cobradorId ORDER BY 2 DESC""", arrayOf(ini, finEx))
            // The zone comes from the payment's loan, and payments with no matching zone form one
            // "Sin zona" group. The collector query above does the same with "Sin cobrador".
            val zona = porciones(
                """SELECT COALESCE(z.nombre, 'Sin zona'), SUM(pg.monto)
                   FROM pagos pg
                   INNER JOIN prestamos pr ON pr.id = pg.prestamoId
                   LEFT JOIN zonas z ON z.id = pr.zonaId
                   WHERE pg.fecha >= ? AND pg.fecha < ?
                   GROUP BY z.id ORDER BY 2 DESC""", arrayOf(ini, finEx))
            // The five clients who paid the most in the range, each with a payment count and
            // singular or plural wording.
            val topClientes = consulta(
                """SELECT pe.nombres || ' ' || pe.apellidos, SUM(pg.monto), COUNT(*)
                   FROM pagos pg
                   INNER JOIN prestamos pr ON pr.id = pg.prestamoId
                   INNER JOIN personas pe ON pe.id = pr.deudorId
                   WHERE pg.fecha >= ? AND pg.fecha < ?
                   GROUP BY pe.id ORDER BY 2 DESC LIMIT 5""", arrayOf(ini, finEx)
            ) { c -> ClienteMonto(c.getString(0), CalculadoraPrestamo.redondear(c.getDouble(1)), "${c.getInt(2)} ${if (c.getInt(2) == 1) "pago" else "pagos"}") }

            // --- Composición de la cartera (mismo orden que el desglose al día) ---
            val cartera = listOf("Al día", "Atrasada 1–30 días", "Más de 30 días")
                .map { Porcion(it, r(carteraRangos[it] ?: 0.0)) }

            // One point per key, in key order. Buckets with no rows become zero, and each value is
            // rounded separately.
            val serie = keys.map { k ->
                PuntoRend(
                    rotuloFecha(porDia, cambioAnio, k),
                    r(cobPorKey[k] ?: 0.0),
                    r(capPorKey[k] ?: 0.0),
                    r(intPorKey[k] ?: 0.0),
                    r(prestPorKey[k] ?: 0.0)
                )
            }

            // Totals are rounded only here, after all summing, so rounding errors do not
            // accumulate.
            Rendimiento(
                desde = desde, hasta = hasta,
                cobrado = r(cobrado),
                capitalRecuperado = r(capPag),
                interesGanado = r(intPag),
                recargosCobrados = r(recPag),
                descuentos = r(descPag),
                pagos = nPagos, pagosATiempo = aTiempo,
                capitalPrestado = r(prestado),
                prestamosNuevos = nPrest,
                cartera = r(carteraTotal),
                mora = r(carteraVencida),
                carteraEstado = cartera,
                clientesPorEstado = clientesPorRango,
                porDia = porDia, serie = serie,
                porCobrador = cobrador, porZona = zona, mejoresPagadores = topClientes
            )
        }

    private fun rotuloFecha(porDia: Boolean, cambioAnio: Boolean, f: LocalDate): String =
        when {
            // Daily points show only the day number. Monthly points show the month abbreviation.
            porDia -> "${f.dayOfMonth}"
            cambioAnio -> f.format(fMesAnio).replace(".", "")
            else -> f.format(fMes).replace(".", "")
        }

    /** GROUP BY <etiqueta>, SUM(monto) desde la consulta, top 5 + "Otros". */
    private fun porciones(sql: String, args: Array<Any?>): List<Porcion> {
        // Groups whose sum is zero or negative are dropped.
        val filas = consulta(sql, args) { c -> Porcion(c.getString(0), c.getDouble(1)) }
            .filter { it.valor > 0 }
        // Up to six groups are returned as they are. With more, the five largest (the SQL orders
        // by sum, descending) are kept and the rest are merged into "Otros". Eight groups give 5
        // plus one "Otros" holding the other 3.
        if (filas.size <= 6) return filas.map { it.copy(valor = r(it.valor)) }
        val top = filas.take(5).map { it.copy(valor = r(it.valor)) }
        val otros = r(filas.drop(5).sumOf { it.valor })
        return top + Porcion("Otros", otros)
    }

    /**
     * Runs the query with bound arguments, maps each row through fila, skips rows for which fila
     * returns null, and closes the cursor through use.
     */
    private fun <T> consulta(sql: String, args: Array<Any?>, fila: (Cursor) -> T?): List<T> {
        val out = mutableListOf<T>()
        db.query(SimpleSQLiteQuery(sql, args)).use { c ->
            while (c.moveToNext()) fila(c)?.let { out += it }
        }
        return out
    }

    /**
     * Rounds with the loan calculator's rule, used for every value in the report.
     */
    private fun r(v: Double) = CalculadoraPrestamo.redondear(v)

    companion object {
        // Milliseconds in 24 hours. Used for the on-time tolerance and for counting days overdue.
        private const val DIA_MS = 86400000L
    }
}
