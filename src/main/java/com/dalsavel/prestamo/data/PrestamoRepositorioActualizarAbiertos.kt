/*
 * Delegates interest generation for an open loan to generarIntereses for the given day.
 */
package com.dalsavel.prestamo.data

import java.time.LocalDate

suspend fun PrestamoRepositorio.generarInteresesAbierto(
    prestamo: Prestamo,
    hoy: LocalDate
) {
    generarIntereses(prestamo, hoy)
}
