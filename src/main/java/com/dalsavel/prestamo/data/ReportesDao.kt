package com.dalsavel.prestamo.data

import androidx.room.Dao
import androidx.room.Query

@Dao
interface ReportesDao {

    /** Cobrado por cada zona dentro de un rango de tiempo. */
    @Query(
        """
        SELECT z.nombre AS nombre, COALESCE(SUM(pg.monto), 0) AS total
        FROM pagos pg
        INNER JOIN prestamos pr ON pr.id = pg.prestamoId
        LEFT JOIN zonas z ON z.id = pr.zonaId
        WHERE pg.fecha >= :desde AND pg.fecha < :hasta
        GROUP BY z.nombre
        ORDER BY total DESC
    """,
    )
    /**
     * The inner join drops payments whose loan row is missing. Loans without a zone group under a
     * null name, and same-named zones share one row.
     */
    suspend fun cobradoPorZona(desde: Long, hasta: Long): List<ItemTotal>

    /** Cobrado por cada cobrador. */
    @Query(
        """
        SELECT COALESCE(u.nombre, 'Sin cobrador') AS nombre, COALESCE(SUM(pg.monto), 0) AS total
        FROM pagos pg
        LEFT JOIN usuarios u ON u.id = pg.cobradorId
        WHERE pg.fecha >= :desde AND pg.fecha < :hasta
        GROUP BY pg.cobradorId
        ORDER BY total DESC
    """,
    )
    /**
     * LEFT JOIN keeps payments without a matching user; they group by cobradorId and show as
     * 'Sin cobrador'.
     */
    suspend fun cobradoPorCobrador(desde: Long, hasta: Long): List<ItemTotal>

    /** Cartera en la calle por zona. */
    @Query(
        """
        SELECT z.nombre AS nombre,
               COALESCE(SUM(c.capital + c.interes + c.recargo - c.montoPagado), 0) AS total
        FROM cuotas c
        INNER JOIN prestamos pr ON pr.id = c.prestamoId
        LEFT JOIN zonas z ON z.id = pr.zonaId
        WHERE c.estado NOT IN ('PAGADA', 'RENOVADA', 'ANULADA')
        GROUP BY z.nombre
        ORDER BY total DESC
    """,
    )
    suspend fun carteraPorZona(): List<ItemTotal>

    /** Atrasos: saldo de las cuotas ATRASADA por zona. */
    @Query(
        """
        SELECT z.nombre AS nombre,
               COALESCE(SUM(c.capital + c.interes + c.recargo - c.montoPagado), 0) AS total
        FROM cuotas c
        INNER JOIN prestamos pr ON pr.id = c.prestamoId
        LEFT JOIN zonas z ON z.id = pr.zonaId
        WHERE c.estado = 'ATRASADA'
        GROUP BY z.nombre
        ORDER BY total DESC
    """,
    )
    suspend fun atrasosPorZona(): List<ItemTotal>

    /**
     * COALESCE gives 0 when nothing is owed. Adds the unpaid balance
     * (capital + interes + recargo - montoPagado) of each cuota not PAGADA, RENOVADA or ANULADA.
     */
    @Query(
        """
        SELECT COALESCE(SUM(capital + interes + recargo - montoPagado), 0)
        FROM cuotas
        WHERE estado NOT IN ('PAGADA', 'RENOVADA', 'ANULADA')
    """,
    )
    suspend fun carteraTotal(): Double?

    /** Resumen de los pagos en un rango: total, cuántos y descuentos. */
    @Query(
        """
        SELECT COALESCE(SUM(monto), 0) AS total,
               COUNT(*) AS cantidad,
               COALESCE(SUM(descuento), 0) AS descuentos
        FROM pagos
        WHERE fecha >= :desde AND fecha < :hasta
    """,
    )
    /**
     * The range is half-open, [desde, hasta). With no payments it gives (0.0, 0, 0.0). A reversal
     * is a negative payment, so it nets out of the total.
     */
    suspend fun resumenPagos(desde: Long, hasta: Long): ResumenPagos

    /** Fecha y monto de cada pago en un rango. */
    @Query(
        "SELECT fecha, monto FROM pagos WHERE fecha >= :desde AND fecha < :hasta",
    )
    suspend fun pagosEntre(desde: Long, hasta: Long): List<PagoFecha>
}
