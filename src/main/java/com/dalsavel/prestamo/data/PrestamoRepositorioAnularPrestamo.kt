/*
 * Cancels a loan after notifying capitales: with sinPagos it deletes the cuotas and the loan,
 * otherwise it marks the cuotas that are neither PAGADA nor RENOVADA as ANULADA and the loan as
 * ANULADO.
 */
package com.dalsavel.prestamo.data

suspend fun PrestamoRepositorio.anularPrestamoCuotas(
    prestamo: Prestamo,
    devuelto: Boolean,
    sinPagos: Boolean,
    motivo: String,
    dao: PrestamoDao,
    prestamoId: Long
) {
    capitales.alAnularPrestamo(prestamo, devuelto || sinPagos, motivo)
    // This path returns early, so a loan with no payments is deleted and never marked ANULADO.
    if (sinPagos) {
        dao.eliminarCuotas(prestamoId)
        dao.eliminarPrestamo(prestamoId)
        return
    }
    dao.cuotasLista(prestamoId).forEach { cuota ->
        if (cuota.estado != "PAGADA" && cuota.estado != "RENOVADA") {
            dao.actualizarCuota(cuota.copy(estado = "ANULADA"))
        }
    }
    dao.actualizarPrestamo(
        prestamo.copy(
            estado = "ANULADO"
        )
    )
}
