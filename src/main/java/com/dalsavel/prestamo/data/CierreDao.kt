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
        SELECT COALESCE(SUM(a.montoCapital + a.montoInteres),0) FROM abonos a
        JOIN prestamos p ON p.id = a.prestamoId
        JOIN rutas r ON r.id = p.rutaId
        JOIN usuarios u ON u.id = a.cobradorId
        WHERE a.cobradorId = :cobradorId AND a.fecha BETWEEN :desde AND :hasta AND u.rol != 'OFICINA'
            AND IFNULL(r.observaciones,'') NOT LIKE 'ELIMINADO|%'
    """)
    /**
     * BETWEEN is inclusive at both ends, so a payment exactly on a shared boundary counts in both
     * windows. Returns 0 when nothing matches. Excludes OFICINA users, deleted routes and loans
     * without a route.
     */
    suspend fun cobradoEntre(cobradorId: Long, desde: Long, hasta: Long): Double

    @Insert suspend fun insertar(c: CierreCaja): Long
    @Update suspend fun actualizar(c: CierreCaja)

    /** Último corte del cobrador. */
    @Query("SELECT * FROM cierres_caja WHERE cobradorId = :cobradorId ORDER BY fin DESC LIMIT 1")
    suspend fun ultimo(cobradorId: Long): CierreCaja?

    @Query("SELECT * FROM cierres_caja WHERE id = :id")
    suspend fun porId(id: Long): CierreCaja?

    @Query("""
        SELECT c.*, u.nombre AS cobradorNombre FROM cierres_caja c
        JOIN usuarios u ON u.id = c.cobradorId WHERE c.estado = 'PENDIENTE_APROBACION'
        ORDER BY c.creado DESC
    """)
    /**
     * Returns Flow rather than suspending, so the list re-emits when its tables change.
     */
    fun pendientesRevision(): Flow<List<CierreFila>>

    @Query("""
        SELECT c.*, u.nombre AS cobradorNombre FROM cierres_caja c
        JOIN usuarios u ON u.id = c.cobradorId ORDER BY c.creado DESC
    """)
    fun historial(): Flow<List<CierreFila>>
}
