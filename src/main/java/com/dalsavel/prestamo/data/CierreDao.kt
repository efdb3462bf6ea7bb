package com.dalsavel.prestamo.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface CierreDao {
    /** Total cobrado por un cobrador en una ventana de tiempo. */
    @Query("""
        SELECT COALESCE(SUM(monto), 0) FROM pagos
        WHERE cobradorId = :cobradorId AND fecha >= :desde AND fecha < :hasta
    """)
    /**
     * The window is half-open, [desde, hasta), so a payment exactly on a shared boundary counts in
     * one window only. Returns 0 when nothing matches.
     */
    suspend fun cobradoEntre(cobradorId: Long, desde: Long, hasta: Long): Double

    @Insert suspend fun insertar(c: CierreCaja): Long
    @Update suspend fun actualizar(c: CierreCaja)

    /** Último corte del cobrador. */
    @Query("SELECT * FROM cierres WHERE cobradorId = :cobradorId ORDER BY fin DESC LIMIT 1")
    suspend fun ultimo(cobradorId: Long): CierreCaja?

    @Query("SELECT * FROM cierres WHERE id = :id")
    suspend fun porId(id: Long): CierreCaja?

    @Query("""
        SELECT c.id AS id, COALESCE(u.nombre, 'Sin nombre') AS cobrador, c.fin AS fin,
               c.esperado AS esperado, c.contado AS contado, c.diferencia AS diferencia, c.estado AS estado
        FROM cierres c
        LEFT JOIN usuarios u ON u.id = c.cobradorId WHERE c.estado = 'REVISION'
        ORDER BY c.fin DESC
    """)
    /**
     * Returns Flow rather than suspending, so the list re-emits when its tables change.
     */
    fun pendientesRevision(): Flow<List<CierreFila>>

    @Query("""
        SELECT c.id AS id, COALESCE(u.nombre, 'Sin nombre') AS cobrador, c.fin AS fin,
               c.esperado AS esperado, c.contado AS contado, c.diferencia AS diferencia, c.estado AS estado
        FROM cierres c
        LEFT JOIN usuarios u ON u.id = c.cobradorId ORDER BY c.fin DESC LIMIT 30
    """)
    fun historial(): Flow<List<CierreFila>>
}
