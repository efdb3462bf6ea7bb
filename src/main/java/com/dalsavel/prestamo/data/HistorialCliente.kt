package com.dalsavel.prestamo.data

import com.dalsavel.prestamo.domain.CalculadoraPrestamo
import com.dalsavel.prestamo.domain.DatosHistorial
import java.time.LocalDate

/**
 * Calcula el historial del cliente para una fecha de corte.
 *
 * Una cuota pagada cuenta como puntual si su último pago no pasó del
 * vencimiento más los días de gracia del préstamo.
 */
object HistorialCliente {

    suspend fun calcular(
        db: BaseDatos,
        personaId: Long,
        hoy: LocalDate = LocalDate.now()
    ): DatosHistorial {
        val prestamoDao = db.prestamoDao()
        val prestamos = prestamoDao.prestamosDeCliente(personaId)
        // A loan missing from this map gets zero grace days below.
        val diasGraciaPorPrestamo = prestamos.associate { it.id to it.diasGracia }

        // Renovadas y anuladas salen del total
        val cuotas = prestamoDao
            .cuotasDeCliente(personaId)
            .filter { it.estado != "RENOVADA" && it.estado != "ANULADA" }

        // Solo cuentan los pagos positivos
        val pagos = db.pagoDao().pagosDeCliente(personaId).filter { it.monto > 0.0 }
        // Only the latest positive payment per quota decides punctuality.
        val ultimoPagoPorCuota = pagos.groupBy { it.cuotaId }.mapValues { (_, delGrupo) ->
            delGrupo.maxOf { it.fecha }
        }

        var yaTocaron = 0
        var pagadasATiempo = 0
        var atrasadasAhora = 0
        cuotas.forEach { cuota ->
            val vence = CalculadoraPrestamo.aLocalDate(cuota.fechaVencimiento)
            // Counted before the cutoff check, so ATRASADA counts even when due after hoy.
            if (cuota.estado == "ATRASADA") atrasadasAhora++
            // Solo entran las cuotas cuyo vencimiento ya llegó a la fecha de
            // corte
            if (vence.isAfter(hoy)) return@forEach
            // Counted before the state check, so due quotas not PAGADA still count here.
            yaTocaron++

            if (cuota.estado != "PAGADA") return@forEach
            // Example: due the 10th with 3 grace days, paid the 13th is on time, the 14th is late.
            val graciaVence = vence.plusDays(
                (diasGraciaPorPrestamo[cuota.prestamoId] ?: 0).toLong()
            )
            val ultimoPago =
                ultimoPagoPorCuota[cuota.id]?.let { CalculadoraPrestamo.aLocalDate(it) }
            // Puntual si el último pago no pasó del vencimiento con gracia;
            // sin pago registrado también cuenta
            if (ultimoPago == null || !ultimoPago.isAfter(graciaVence)) pagadasATiempo++
        }

        // The total sums every positive payment, including those of renewed or annulled quotas.
        return DatosHistorial(
            vencidas = yaTocaron,
            aTiempo = pagadasATiempo,
            atrasadasAhora = atrasadasAhora,
            prestamosCerrados = prestamos.count { it.estado == "PAGADO" },
            prestamosRenovados = prestamos.count { it.estado == "RENOVADO" },
            totalPagado = CalculadoraPrestamo.redondear(pagos.sumOf { it.monto })
        )
    }
}
