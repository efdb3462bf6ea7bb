package com.dalsavel.prestamo.data

import androidx.room.Dao
import androidx.room.Query

@Dao
interface ComparativoDao {
    /**
     * Comparativo por cobrador sobre las cuotas con vencimiento en [desde, hasta).
     */
    @Query(
        """
        SELECT COALESCE(c.codigo, '') AS cobrador,
          SUM(CASE WHEN ct.cobrada = 1 THEN 1 ELSE 0 END) AS cuotas,
          SUM(CASE WHEN ct.cobrada = 1 THEN ct.montoPagado ELSE 0 END) AS cobrado,
          SUM(CASE WHEN ct.cobrada = 1 THEN ct.interes + ct.recargo ELSE 0 END) AS ganancia,
          SUM(CASE WHEN ct.cobrada = 0 AND ct.tipoArco IN ('interes','liquidacion') THEN ct.interes ELSE 0 END) AS proyectado,
          (SELECT SUM(p.capitalTotal) FROM prestamos p LEFT JOIN clientes pc ON pc.id = p.cliente_id
             WHERE p.estado = 'PRESTAMO_ACTIVO' AND COALESCE(pc.codigo, '') = COALESCE(c.codigo, ''))
            AS capital,
          COALESCE((SELECT MIN(cl.nombres || ' ' || cl.apellidos) FROM clientes cl
             WHERE cl.codigo = c.codigo AND cl.codigo IS NOT NULL AND cl.esCobrador = 1), '') AS nombre
        FROM cuotas ct
        JOIN prestamos p ON p.id = ct.prestamo_id
        LEFT JOIN clientes c ON c.id = p.cliente_id
        WHERE ct.fechaVencimiento >= :desde AND ct.fechaVencimiento < :hasta
        GROUP BY COALESCE(c.codigo, '')
        ORDER BY cobrado DESC
        """,
    )
    /**
     * Loans without a client or without codigo share one group keyed ''. capital sums every active
     * loan of that code, ignoring the date range. nombre is the alphabetically lowest cobrador
     * name with that code, or '' if there is none.
     */
    suspend fun comparativo(desde: Long, hasta: Long): List<FilaCobrador>
}
