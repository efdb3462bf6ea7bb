/*
 * Builds one comparison row per cobrador, mapped to FilaCobrador by column alias. Each figure is a
 * correlated subquery keyed on the user's id or zonaId, so a user with no payments, clients or
 * closures still gets a row with zero counts.
 */
package com.dalsavel.prestamo.data

import androidx.room.Dao
import androidx.room.Query

/**
 * Payments and closures use a half-open range, so one stamped exactly at hasta is left out.
 * clientesAtrasados counts a client once, however many ATRASADA cuotas they have. A user with null
 * zonaId gets a null zonaNombre and zero zone counts, since zonaId = NULL never matches.
 */
@Dao
interface ComparativoDao {
    /**
     * Comparativo por cobrador: lo cobrado en [desde, hasta) y los clientes de su zona.
     */
    @Query(
        """
        SELECT u.id AS usuarioId,
               u.nombre AS nombre,
               z.nombre AS zonaNombre,
               COALESCE((SELECT SUM(pg.monto) FROM pagos pg
                         WHERE pg.cobradorId = u.id AND pg.fecha >= :desde AND pg.fecha < :hasta), 0) AS cobrado,
               COALESCE((SELECT COUNT(*) FROM pagos pg
                         WHERE pg.cobradorId = u.id AND pg.fecha >= :desde AND pg.fecha < :hasta), 0) AS cuotasCobradas,
               (SELECT COUNT(*) FROM personas pe
                WHERE pe.zonaId = u.zonaId AND pe.archivado = 0) AS clientesZona,
               (SELECT COUNT(*) FROM personas pe
                WHERE pe.zonaId = u.zonaId AND pe.archivado = 0
                  AND EXISTS (SELECT 1 FROM prestamos pr
                              INNER JOIN cuotas c ON c.prestamoId = pr.id
                              WHERE pr.deudorId = pe.id AND c.estado = 'ATRASADA')) AS clientesAtrasados,
               (SELECT COUNT(*) FROM cierres ci
                WHERE ci.cobradorId = u.id AND ci.estado = 'REVISION'
                  AND ci.fin >= :desde AND ci.fin < :hasta) AS cierresRevision
        FROM usuarios u
        LEFT JOIN zonas z ON z.id = u.zonaId
        WHERE u.rol != 'SUPER_ADMIN' AND u.pendiente = 0
        ORDER BY cobrado DESC
        """,
    )
    /**
     * One row per user who is not SUPER_ADMIN and has pendiente = 0. Zone client counts ignore the
     * range.
     */
    suspend fun comparativo(desde: Long, hasta: Long): List<FilaCobrador>
}
