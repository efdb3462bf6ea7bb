package com.dalsavel.prestamo.data

import androidx.room.Dao
import androidx.room.Query

@Dao
interface ReportesDao {

    /** Cobrado por cada zona dentro de un rango de tiempo. */
    @Query(
        """
        SELECT z.nombre AS nombre, SUM(p.montoTotal) AS total
        FROM pagos p
        JOIN cuotas c ON c.id = p.cuotaId
        JOIN prestamos pr ON pr.id = c.prestamoId
        JOIN clientes cl ON cl.id = pr.clienteId
        JOIN zonas z ON z.id = cl.zonaId
        WHERE p.anulado = 0 AND p.fechaHora BETWEEN :desde AND :hasta
        GROUP BY z.id ORDER BY total DESC
    """,
    )
    /**
     * Inner joins drop payments whose cuota, loan, client or zone row is missing. Grouping by id
     * keeps same-named zones apart.
     */
    suspend fun cobradoPorZona(desde: Long, hasta: Long): List<ItemTotal>

    /** Cobrado por cada cobrador. */
    @Query(
        """
        SELECT COALESCE(u.nombre,'—') AS nombre, SUM(p.montoTotal) AS total
        FROM pagos p
        LEFT JOIN usuarios u ON u.id = p.usuarioId
        WHERE p.anulado = 0 AND p.fechaHora BETWEEN :desde AND :hasta
        GROUP BY u.id ORDER BY total DESC
    """,
    )
    /**
     * LEFT JOIN keeps payments without a matching user; they group together under a NULL id and
     * show as '—'.
     */
    suspend fun cobradoPorCobrador(desde: Long, hasta: Long): List<ItemTotal>

    /** Cartera en la calle por zona. */
    @Query(
        """
        SELECT z.nombre AS nombre, SUM(c.montoTotal - c.montoPagado) AS total
        FROM cuotas c
        JOIN prestamos pr ON pr.id = c.prestamoId
        JOIN clientes cl ON cl.id = pr.clienteId
        JOIN zonas z ON z.id = cl.zonaId
        WHERE pr.estado = 'VIGENTE' AND cl.activo = 1 AND c.montoTotal - c.montoPagado > 0
        GROUP BY z.id ORDER BY total DESC
    """,
    )
    suspend fun carteraPorZona(): List<ItemTotal>

    /** Atrasos: saldo vencido hoy por zona. */
    @Query(
        """
        SELECT z.nombre AS nombre, SUM(c.montoTotal - c.montoPagado) AS total
        FROM cuotas c
        JOIN prestamos pr ON pr.id = c.prestamoId
        JOIN clientes cl ON cl.id = pr.clienteId
        JOIN zonas z ON z.id = cl.zonaId
        WHERE pr.estado = 'VIGENTE' AND cl.activo = 1
          AND c.fecha <= date('now') AND c.montoTotal - c.montoPagado > 0
        GROUP BY z.id ORDER BY total DESC
    """,
    )
    /**
     * date('now') is the UTC date in SQLite, so near local midnight the cutoff may differ by a
     * day.
     */
    suspend fun atrasosPorZona(): List<ItemTotal>

    /**
     * SUM over no matching rows gives NULL, hence the nullable return. Adds the unpaid balance
     * (montoTotal - montoPagado) of each cuota of active loans and clients.
     */
    @Query(
        """
        SELECT SUM(c.montoTotal - c.montoPagado)
        FROM cuotas c
        JOIN prestamos pr ON pr.id = c.prestamoId
        JOIN clientes cl ON cl.id = pr.clienteId
        WHERE pr.estado = 'VIGENTE' AND cl.activo = 1 AND c.montoTotal - c.montoPagado > 0
    """,
    )
    suspend fun carteraTotal(): Double?

    /** Resumen de los pagos (no anulados) en un rango: total, componentes y a cuántos clientes. */
    @Query(
        """
        SELECT COUNT(*) AS cantidad, SUM(p.montoTotal) AS totalCobrado,
               SUM(p.montoCapital) AS totalCapital, SUM(p.montoInteres) AS totalInteres,
               SUM(p.montoMora) AS totalMora,
               COUNT(DISTINCT pr.clienteId) AS clientes
        FROM pagos p
        JOIN cuotas c ON c.id = p.cuotaId
        JOIN prestamos pr ON pr.id = c.prestamoId
        WHERE p.anulado = 0 AND p.fechaHora BETWEEN :desde AND :hasta
    """,
    )
    /**
     * BETWEEN includes both bounds. With no payments, cantidad and clientes are 0 and the sums
     * NULL.
     */
    suspend fun resumenPagos(desde: Long, hasta: Long): ResumenPagos

    /** Fecha y ubicación (si se capturó) de cada pago en un rango. */
    @Query(
        "SELECT fechaHora AS fecha, latitud AS latitud, longitud AS longitud FROM pagos " +
            "WHERE anulado = 0 AND fechaHora BETWEEN :desde AND :hasta",
    )
    suspend fun pagosEntre(desde: Long, hasta: Long): List<PagoFecha>
}
