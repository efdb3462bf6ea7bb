/*
 * Spends a payment amount on an open loan in two stages: pending interest cuotas in numero order,
 * then whatever remains on the single balance cuota. Each application updates its cuota, inserts a
 * Pago stamped with one shared timestamp and notifies capitales. Finally the cuotas are re-read,
 * and the loan becomes PAGADO once both capital and pending interest are within half a cent of
 * zero.
 */
package com.dalsavel.prestamo.data

import com.dalsavel.prestamo.domain.CalculadoraPrestamo
import com.dalsavel.prestamo.domain.PrestamoAbierto

/**
 * Cobro del préstamo abierto: paga primero las cuotas de interés, después el capital.
 * Devuelve lista de pagoId generados y montos acumulados.
 */
suspend fun PrestamoRepositorio.cobrarCuotasAbierto(
    m: Double,
    cuotas: List<Cuota>,
    dao: PrestamoDao,
    prestamoId: Long,
    prestamo: Prestamo
): Triple<List<Long>, Double, Double> {
    val ahora = System.currentTimeMillis()
    var restante = m
    val pagoIds = mutableListOf<Long>()
    var totalInteres = 0.0
    var totalCapital = 0.0

    // Leaves out the balance cuota and any cuota already PAGADA or ANULADA, and takes the rest
    // lowest numero first.
    val pendientesInteres = cuotas
        .filter {
            !PrestamoAbierto.esSaldo(it) &&
                it.estado != "PAGADA" &&
                it.estado != "ANULADA"
        }
        .sortedBy { it.numero }
    for (cuota in pendientesInteres) {
        val objetivo = CalculadoraPrestamo.redondear(cuota.interes + cuota.recargo + cuota.capital)
        val ya = cuota.montoPagado
        // Clamps the amount to what the cuota still owes; for example, objetivo 50, ya 30 and
        // restante 100 give aplicar 20.
        val aplicar = CalculadoraPrestamo.redondear(minOf(restante, objetivo - ya))
        if (aplicar <= 0.0) continue
        val nuevoMonto = CalculadoraPrestamo.redondear(ya + aplicar)
        // The 0.005 tolerance counts a cuota as paid when rounding leaves it less than half a cent
        // short.
        val nuevaCuota = cuota.copy(
            montoPagado = nuevoMonto,
            estado = if (nuevoMonto >= objetivo - 0.005) {
                "PAGADA"
            } else {
                cuota.estado
            }
        )
        dao.actualizarCuota(nuevaCuota)
        val pagoId = db.pagoDao().insertar(
            com.dalsavel.prestamo.data.Pago(
                cuotaId = cuota.id,
                prestamoId = prestamoId,
                fecha = ahora,
                monto = aplicar,
                cobradorId = Sesion.actual?.id,
                numeroRecibo = "R-$ahora-I${cuota.numero}"
            )
        )
        capitales.alCobrar(prestamoId, cuota, pagoId, aplicar, 0.0, ahora)
        pagoIds += pagoId
        totalInteres += aplicar
        restante = CalculadoraPrestamo.redondear(restante - aplicar)
        if (restante <= 0.0) break
    }

    val saldo = PrestamoAbierto.cuotaSaldo(cuotas)
    // The 0.005 threshold keeps leftover rounding from creating a capital payment.
    if (restante > 0.005 && saldo != null) {
        val ya = saldo.montoPagado
        // Any amount above the outstanding capital is not applied; for example, capital 1000, ya
        // 900 and restante 150 apply 100.
        val aplicar = CalculadoraPrestamo.redondear(minOf(restante, saldo.capital - ya))
        val nuevoMonto = CalculadoraPrestamo.redondear(ya + aplicar)
        dao.actualizarCuota(
            saldo.copy(
                montoPagado = nuevoMonto,
                estado = if (nuevoMonto >= saldo.capital - 0.005) {
                    "PAGADA"
                } else {
                    "PENDIENTE"
                }
            )
        )
        val pagoId = db.pagoDao().insertar(
            com.dalsavel.prestamo.data.Pago(
                cuotaId = saldo.id,
                prestamoId = prestamoId,
                fecha = ahora,
                monto = aplicar,
                cobradorId = Sesion.actual?.id,
                numeroRecibo = "R-$ahora-C"
            )
        )
        capitales.alCobrar(prestamoId, saldo, pagoId, aplicar, 0.0, ahora)
        pagoIds += pagoId
        totalCapital += aplicar
    }

    // Re-reads the cuotas so the paid-off check sees the updates just written.
    val actualizadas = dao.cuotasLista(prestamoId)
    if (PrestamoAbierto.saldoCapital(actualizadas) <= 0.005 &&
        PrestamoAbierto.interesPendiente(actualizadas) <= 0.005
    ) {
        dao.actualizarPrestamo(prestamo.copy(estado = "PAGADO"))
    }
    // The totals are, in order, the amount applied to interest cuotas and the amount applied to
    // capital.
    return Triple(pagoIds, totalInteres, totalCapital)
}
