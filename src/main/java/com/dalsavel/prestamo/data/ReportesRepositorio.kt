package com.dalsavel.prestamo.data

import com.dalsavel.prestamo.domain.CalculadoraPrestamo
import java.time.LocalDate

/**
 * Construye el [Reporte] completo para un período, ejecutando las consultas
 * agregadas del [ReportesDao] sobre la base local.
 */
class ReportesRepositorio(db: BaseDatos) {

    private val dao = db.reportesDao()

    /**
     * hoy is a parameter so a fixed date gives repeatable ranges.
     */
    suspend fun generar(p: Periodo, hoy: LocalDate = LocalDate.now()): Reporte {
        val inicio = when (p) {
            Periodo.HOY -> hoy
            // Six days back plus today makes a seven-day week.
            Periodo.SEMANA -> hoy.minusDays(6)
            Periodo.MES -> hoy.withDayOfMonth(1)
        }

        val inicioMillis = CalculadoraPrestamo.aMillis(inicio)
        // Start of the day after hoy, so payments made at any time today fall inside the range.
        val finMillis = CalculadoraPrestamo.aMillis(hoy.plusDays(1))
        // Historial diario fijo de 14 días, independiente del período.
        val historialInicio = CalculadoraPrestamo.aMillis(hoy.minusDays(13))

        // Historial diario: agrupa por fecha calendario los pagos de esos 14 días.
        val totalPorFecha = dao.pagosEntre(historialInicio, finMillis)
            .groupBy { CalculadoraPrestamo.aLocalDate(it.fecha) }
            .mapValues { (_, ps) -> ps.sumOf { it.monto } }
        // Fourteen entries, oldest first; days without payments appear with 0.0 rather than being
        // skipped.
        val diario = (13 downTo 0).map { hoy.minusDays(it.toLong()) }
            .map { it to CalculadoraPrestamo.redondear(totalPorFecha[it] ?: 0.0) }

        return Reporte(
            resumen = dao.resumenPagos(inicioMillis, finMillis),
            cobradoZona = dao.cobradoPorZona(inicioMillis, finMillis),
            cobradoCobrador = dao.cobradoPorCobrador(inicioMillis, finMillis),
            carteraTotal = CalculadoraPrestamo.redondear(dao.carteraTotal() ?: 0.0),
            carteraZona = dao.carteraPorZona(),
            atrasosZona = dao.atrasosPorZona(),
            evolucion = diario,
        )
    }
}
