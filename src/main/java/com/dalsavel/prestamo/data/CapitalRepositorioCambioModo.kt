package com.dalsavel.prestamo.data

/** Registra el movimiento de cambio de modo y guarda el nuevo modo en el capital. */
internal suspend fun CapitalRepositorio.ejecutarCambioModo(
    capitalId: Long, modo: String, c: Capital
) {
    // Zero amount: this movement only logs the change, carrying the new mode.
    mov(capitalId, "CAMBIO_MODO", 0.0, modo)
    dao.actualizar(c.copy(modo = modo))
}
