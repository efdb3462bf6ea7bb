package com.dalsavel.prestamo.data

import com.dalsavel.prestamo.domain.CalculadoraPrestamo
import java.time.LocalDate

/** Comparativo por cobrador para el período elegido, sobre cuotas con vencimiento en [inicio, hoy + 1). */
class ComparativoRepositorio(private val db: BaseDatos) {
    suspend fun generar(p: Periodo, hoy: LocalDate = LocalDate.now()): List<FilaCobrador> {
        // SEMANA covers seven days counting today; MES starts on the first day of the month.
        val inicio = when (p) {
            Periodo.HOY -> hoy
            Periodo.SEMANA -> hoy.minusDays(6)
            Periodo.MES -> hoy.withDayOfMonth(1)
        }
        // The end is exclusive, so passing hoy + 1 includes all of today.
        return db.comparativoDao()
            .comparativo(CalculadoraPrestamo.aMillis(inicio), CalculadoraPrestamo.aMillis(hoy.plusDays(1)))
    }
}
