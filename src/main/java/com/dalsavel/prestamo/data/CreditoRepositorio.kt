/*
 * Builds a client's credit profile from BaseDatos by reading the client, the configured rules,
 * loans, instalments and payments. Each instalment is classified against a reference date and the
 * loan's grace days, and each loan is then scored through Puntajes. resumen returns only the
 * aggregate score, level and history. calcular also adds a per-loan breakdown. Both take one
 * snapshot of the rules from the first value of ReglasRepositorio's flow.
 */
package com.dalsavel.prestamo.data

import com.dalsavel.prestamo.domain.CalculadoraPrestamo
import com.dalsavel.prestamo.domain.DatosHistorial
import com.dalsavel.prestamo.domain.Puntajes
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.flow.first

/**
 * Historial crediticio completo de un cliente.
 * Por cada préstamo clasifica cada cuota (a tiempo / tarde / atrasada / pendiente), saca los
 * días de atraso y calcula el score; y resume el agregado del cliente.
 */
object CreditoRepositorio {

    /** Score, nivel e historial agregado del cliente. */
    suspend fun resumen(db: BaseDatos, personaId: Long): Triple<Int, String, DatosHistorial> {
        // first() suspends until the flow emits, then uses that single value for the whole call.
        val reglas = ReglasRepositorio(db.configuracionDao()).flujo().first()
        val historial = HistorialCliente.calcular(db, personaId)
        val puntaje = Puntajes.calcular(historial)
        return Triple(puntaje.valor, Puntajes.nivel(puntaje.valor, reglas), historial)
    }

    suspend fun calcular(db: BaseDatos, personaId: Long, hoy: LocalDate = LocalDate.now()): CreditoCliente? {
        // An unknown personaId returns null before any loan or payment query runs.
        val per = db.personaDao().porId(personaId) ?: return null
        val reglas = ReglasRepositorio(db.configuracionDao()).flujo().first()
        val historial = HistorialCliente.calcular(db, personaId, hoy)
        val scoreAgregado = Puntajes.calcular(historial)

        val prestamoDao = db.prestamoDao()
        val prestamos = prestamoDao.prestamosDeCliente(personaId)
        val cuotasTodas = prestamoDao.cuotasDeCliente(personaId)
        // Renovadas y anuladas no cuentan para la calificacion.
        val cuotasPorPrestamo = cuotasTodas
            .filter { it.estado != "RENOVADA" && it.estado != "ANULADA" }
            .groupBy { it.prestamoId }
        val pagos = db.pagoDao().pagosDeCliente(personaId)
        // Only positive payments are kept, and for each instalment only the latest payment date
        // survives; that date decides whether a paid instalment counts as late.
        val pagosPorCuota = pagos.filter { it.monto > 0.0 }.groupBy { it.cuotaId }
            .mapValues { (_, v) -> v.maxOf { it.fecha } }
        // Unlike the per-instalment map, this total keeps payments of any amount and sums them per
        // loan.
        val pagosPorPrestamo = pagos.groupBy { it.prestamoId }
            .mapValues { (_, v) -> v.sumOf { it.monto } }

        // Loans are ordered by start date, and each loan's instalments by number; a loan with no
        // counted instalments gets an empty list.
        val resumenPrestamos = prestamos.sortedBy { it.fechaInicio }.map { p ->
            val cu = (cuotasPorPrestamo[p.id] ?: emptyList()).sortedBy { it.numero }
            val gracia = p.diasGracia

            var exigiblesCnt = 0
            var aTiempoCnt = 0
            var atrasadasCnt = 0
            val cuotasCred = cu.map { c ->
                val montoCuota = CalculadoraPrestamo.redondear(c.capital + c.interes + c.recargo)
                val venc = CalculadoraPrestamo.aLocalDate(c.fechaVencimiento)
                // Grace deadline: a due date of the 10th with 3 grace days gives the 13th.
                val maxVenc = venc.plusDays(gracia.toLong())
                // True when the due date is today or earlier.
                val vencidaHoy = !venc.isAfter(hoy)
                if (vencidaHoy) exigiblesCnt++   // base del score: cuotas ya exigibles hoy
                if (c.estado == "ATRASADA") atrasadasCnt++
                when {
                    c.estado == "PAGADA" -> {
                        val fechaPago = pagosPorCuota[c.id]?.let { CalculadoraPrestamo.aLocalDate(it) }
                        // A paid instalment is late only if its latest payment falls after the
                        // grace deadline: deadline 13th, paid 16th gives TARDE with 3 days. With
                        // no positive payment on record it counts as on time.
                        if (fechaPago != null && fechaPago.isAfter(maxVenc)) {
                            val dias = ChronoUnit.DAYS.between(maxVenc, fechaPago).toInt()
                            CuotaCredito(c.numero, venc, TipoCuota.TARDE, dias, montoCuota, c.montoPagado)
                        } else {
                            // Paid instalments that are not yet due stay out of the on-time count,
                            // just as they stay out of exigiblesCnt.
                            if (vencidaHoy) aTiempoCnt++
                            CuotaCredito(c.numero, venc, TipoCuota.A_TIEMPO, 0, montoCuota, c.montoPagado)
                        }
                    }
                    // Overdue once the grace deadline is before today, or whenever the stored
                    // state is ATRASADA. Days are counted from the due date, not the deadline: due
                    // 10th, today 20th gives 10 days. The floor at 0 covers an ATRASADA instalment
                    // whose due date is still ahead.
                    maxVenc.isBefore(hoy) || c.estado == "ATRASADA" -> {
                        val atraso = ChronoUnit.DAYS.between(venc, hoy).toInt().coerceAtLeast(0)
                        CuotaCredito(c.numero, venc, TipoCuota.ATRASADA, atraso, montoCuota, c.montoPagado)
                    }
                    else -> CuotaCredito(c.numero, venc, TipoCuota.PENDIENTE, 0, montoCuota, c.montoPagado)
                }
            }

            // atrasadasCnt counts the stored ATRASADA state, not the computed ATRASADA type.
            val datos = DatosHistorial(
                exigiblesCnt,
                aTiempoCnt,
                atrasadasCnt,
                if (p.estado == "PAGADO") 1 else 0,
                if (p.estado == "RENOVADO") 1 else 0,
                pagosPorPrestamo[p.id] ?: 0.0
            )
            val sc = Puntajes.calcular(datos)
            // Average and maximum delay use only late and overdue instalments, and are 0 when
            // there are none.
            val moras = cuotasCred.filter { it.tipo == TipoCuota.TARDE || it.tipo == TipoCuota.ATRASADA }
            // The pending balance adds, for each unpaid instalment, capital plus interest plus
            // surcharge minus the amount paid, with a floor of 0. The last due date is null when
            // the loan has no instalments.
            PrestamoCredito(
                p,
                sc.valor,
                Puntajes.nivel(sc.valor, reglas),
                cuotasCred,
                cuotasCred.count { it.tipo == TipoCuota.A_TIEMPO },
                cuotasCred.count { it.tipo == TipoCuota.TARDE },
                cuotasCred.count { it.tipo == TipoCuota.ATRASADA },
                cuotasCred.count { it.tipo == TipoCuota.PENDIENTE },
                if (moras.isEmpty()) 0.0 else moras.map { it.diasAtraso }.average(),
                moras.maxOfOrNull { it.diasAtraso } ?: 0,
                CalculadoraPrestamo.redondear(pagosPorPrestamo[p.id] ?: 0.0),
                CalculadoraPrestamo.redondear(
                    cu.filter { it.estado != "PAGADA" }
                        .sumOf { (it.capital + it.interes + it.recargo - it.montoPagado).coerceAtLeast(0.0) }
                ),
                CalculadoraPrestamo.aLocalDate(p.fechaInicio),
                cu.maxOfOrNull { it.fechaVencimiento }
                    ?.let(CalculadoraPrestamo::aLocalDate)
            )
        }

        // Level and suggested interest come from the aggregate score over the whole history, not
        // from the per-loan scores.
        return CreditoCliente(
            per,
            historial,
            scoreAgregado,
            Puntajes.nivel(scoreAgregado.valor, reglas),
            Puntajes.interesSugerido(scoreAgregado.valor, reglas),
            reglas,
            resumenPrestamos
        )
    }
}
