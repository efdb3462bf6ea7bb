package com.dalsavel.prestamo.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface PrestamoDao {
    @Query("SELECT * FROM prestamos WHERE estado NOT IN ('PAGADO','RENOVADO','ANULADO') ORDER BY id DESC")
    fun prestamosActivos(): Flow<List<Prestamo>>

    @Query("SELECT * FROM prestamos WHERE id = :id")
    suspend fun prestamoPorId(id: Long): Prestamo?

    @Query("SELECT * FROM prestamos WHERE deudorId = :personaId AND estado NOT IN ('PAGADO','RENOVADO','ANULADO') ORDER BY id")
    suspend fun activosDeDeudor(personaId: Long): List<Prestamo>

    @Query("SELECT * FROM cuotas WHERE prestamoId = :prestamoId ORDER BY numero")
    fun cuotasDePrestamo(prestamoId: Long): Flow<List<Cuota>>

    // Historial completo de cuotas de un cliente (solo lectura)
    @Query("SELECT c.* FROM cuotas c INNER JOIN prestamos p ON p.id = c.prestamoId WHERE p.deudorId = :personaId")
    suspend fun cuotasDeCliente(personaId: Long): List<Cuota>

    @Query("SELECT * FROM prestamos WHERE deudorId = :personaId ORDER BY id DESC")
    suspend fun prestamosDeCliente(personaId: Long): List<Prestamo>

    @Query("SELECT * FROM cuotas WHERE estado NOT IN ('PAGADA','RENOVADA','ANULADA')")
    suspend fun cuotasSinPagar(): List<Cuota>

    @Query("SELECT * FROM prestamos WHERE tipo = 'ABIERTO' AND estado NOT IN ('PAGADO','RENOVADO','ANULADO')")
    suspend fun abiertosActivos(): List<Prestamo>

    /**
     * Zero means every cuota of the loan is PAGADA, RENOVADA or ANULADA. It also means the loan has
     * no cuotas.
     */
    @Query("SELECT COUNT(*) FROM cuotas WHERE prestamoId = :prestamoId AND estado NOT IN ('PAGADA','RENOVADA','ANULADA')")
    suspend fun contarPendientes(prestamoId: Long): Int

    // Cuotas abiertas cuya fecha de cobro ya llegó
    @Query("SELECT * FROM cuotas WHERE estado NOT IN ('PAGADA','RENOVADA','ANULADA') AND fechaVencimiento <= :finDelDia ORDER BY fechaVencimiento")
    /**
     * finDelDia is an inclusive upper bound in the same units as fechaVencimiento, so unpaid cuotas
     * from earlier days are included too.
     */
    fun cuotasPorCobrar(finDelDia: Long): Flow<List<Cuota>>

    // Cobros pendientes con cliente, opcionalmente por zona
    @Query("""
        SELECT c.id AS cuotaId, c.prestamoId AS prestamoId, c.numero AS numero,
               c.fechaVencimiento AS fechaVencimiento, c.capital AS capital,
               c.interes AS interes, c.recargo AS recargo, c.montoPagado AS montoPagado,
               c.estado AS estado, p.nombres AS nombres, p.apellidos AS apellidos,
               p.telefono AS telefono
        FROM cuotas c
        INNER JOIN prestamos pr ON pr.id = c.prestamoId
        INNER JOIN personas p ON p.id = pr.deudorId
        WHERE c.estado NOT IN ('PAGADA','RENOVADA','ANULADA')
          AND c.fechaVencimiento <= :finDelDia
          AND (:zonaId IS NULL OR p.zonaId = :zonaId)
        ORDER BY c.fechaVencimiento
    """)
    /**
     * A null zonaId skips the zone filter and returns every client. Otherwise the equality drops
     * clients of other zones and clients without a zone.
     */
    fun cobrosPendientes(finDelDia: Long, zonaId: Long?): Flow<List<CobroItem>>

    @Query("SELECT * FROM cuotas WHERE id = :id")
    suspend fun cuotaPorId(id: Long): Cuota?

    @Insert
    suspend fun insertarPrestamo(prestamo: Prestamo): Long

    /**
     * Uses Room's default ABORT strategy, so a duplicate primary key throws.
     */
    @Insert
    suspend fun insertarCuotas(cuotas: List<Cuota>)

    /**
     * Matches the row by primary key. If no row has that key, nothing changes.
     */
    @Update
    suspend fun actualizarCuota(cuota: Cuota)

    @Update
    suspend fun actualizarPrestamo(prestamo: Prestamo)

    @Query("DELETE FROM cuotas WHERE prestamoId = :prestamoId")
    suspend fun eliminarCuotas(prestamoId: Long)

    @Query("DELETE FROM prestamos WHERE id = :id")
    suspend fun eliminarPrestamo(id: Long)

    // Snapshot no reactivo de las cuotas de un préstamo
    @Query("SELECT * FROM cuotas WHERE prestamoId = :prestamoId ORDER BY numero")
    suspend fun cuotasLista(prestamoId: Long): List<Cuota>
}
