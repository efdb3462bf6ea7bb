package com.dalsavel.prestamo.data

import kotlin.jvm.internal.Ref

/** Traslada los préstamos del capital al destino (o los deja fuera), retira su saldo y lo marca como eliminado. */
internal suspend fun CapitalRepositorio.ejecutarEliminar(
    capitalId: Long, pdao: PrestamoDao, enCalle: Ref.DoubleRef, destino: Capital?, c: Capital, movidos: Ref.IntRef, motivo: String
) {
    for (id in dao.prestamosDelCapital(capitalId)) {
        val p = pdao.prestamoPorId(id) ?: continue
        val pend = pendienteDePrestamo(capitalId, id)
        // Balances under half a cent count as settled and get no transfer movements. The loan is
        // still reassigned below.
        if (pend > 0.005) {
            enCalle.element += pend   // pendiente que queda en la calle
            val dest = if (destino != null) "Pasa a ${destino.nombre}" else "Queda fuera de los capitales"
            mov(capitalId, "TRASLADO_SALIDA", pend, "$dest · préstamo #$id", id)
            if (destino != null) {
                mov(destino.id, "TRASLADO_ENTRADA", pend, "Viene de ${c.nombre} · préstamo #$id", id)
            }
        }
        // Every loan is reassigned, paid or not. With no destination, capitalId becomes null.
        pdao.actualizarPrestamo(p.copy(capitalId = destino?.id))
        movidos.element++
    }
    // Si se elimina con saldo aún, se retira y se asienta como cierre, no se borra.
    val s = saldo(capitalId)
    if (s != null) {
        if (s.disponible > 0.005)
            mov(capitalId, "RETIRO", s.disponible, "Cierre del capital: $motivo")
        if (s.gananciaPorRetirar > 0.005)
            mov(capitalId, "RETIRO_GANANCIA", s.gananciaPorRetirar, "Cierre del capital: $motivo")
    }
    // Logged after the withdrawals, so the closing follows the final balance movements.
    mov(capitalId, "CIERRE", 0.0, motivo)
    // Se conserva el registro y se oculta.
    val quien = Sesion.actual?.nombre ?: "?"
    // Format is ELIMINADO|millis|user|reason. Pipes are stripped from the user name to keep that
    // split. The reason is flattened to one line and capped at 150 characters.
    dao.actualizar(c.copy(
        activo = false,
        notas = "ELIMINADO|" + System.currentTimeMillis() + "|" +
            quien.replace("|", " ") + "|" + motivo.replace("\n", " ").take(150)
    ))
}
