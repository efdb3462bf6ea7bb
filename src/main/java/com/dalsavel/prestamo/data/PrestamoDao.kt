package com.dalsavel.prestamo.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface PrestamoDao {
    @Query("SELECT * FROM prestamos WHERE activo = 1 ORDER BY fechaInicio DESC")
    fun prestamosActivos(): Flow<List<Prestamo>>

    @Query("SELECT * FROM prestamos WHERE id = :id")
    suspend fun prestamoPorId(id: Long): Prestamo?

    @Query("SELECT * FROM prestamos WHERE deudorId = :personaId AND estado NOT IN ('PAGADO','RENOVADO','ANULADO') ORDER BY id")
    suspend fun activosDeDeudor(personaId: Long): List<Prestamo>

    @Query("SELECT * FROM cuotas WHERE prestamoId = :prestamoId ORDER BY numero")
    fun cuotasDePrestamo(prestamoId: Long): Flow<List<Cuota>>

    // Historial completo de cuotas de un cliente (solo lectura)
    @Query("SELECT * FROM cuotas WHERE prestamoId IN (SELECT id FROM prestamos WHERE personaId = :personaId) ORDER BY fechaCobro")
    suspend fun cuotasDeCliente(personaId: Long): List<Cuota>

    @Query("SELECT * FROM prestamos WHERE personaId = :personaId ORDER BY fechaInicio DESC")
    suspend fun prestamosDeCliente(personaId: Long): List<Prestamo>

    @Query("SELECT * FROM cuotas WHERE pagada = 0 ORDER BY fechaCobro")
    suspend fun cuotasSinPagar(): List<Cuota>

    @Query("SELECT * FROM prestamos WHERE activo = 1")
    suspend fun abiertosActivos(): List<Prestamo>

    /**
     * Zero means every cuota of the loan is paid. It also means the loan has no cuotas.
     */
    @Query("SELECT COUNT(*) FROM cuotas WHERE prestamoId = :prestamoId AND pagada = 0")
    suspend fun contarPendientes(prestamoId: Long): Int

    // Cuotas de préstamos activos cuya fecha de cobro ya llegó
    @Query("""
        SELECT c.* FROM cuotas c
        INNER JOIN prestamos p ON p.id = c.prestamoId
        WHERE p.activo = 1 AND c.pagada = 0 AND c.fechaCobro <= :finDelDia
        ORDER BY c.fechaCobro
    """)
    /**
     * finDelDia is an inclusive upper bound in the same units as fechaCobro, so unpaid cuotas from
     * earlier days are included too.
     */
    fun cuotasPorCobrar(finDelDia: Long): Flow<List<Cuota>>

    // Cobros pendientes con cliente y cobrador, opcionalmente por cobrador (zona)
    @Query("""
        SELECT c.id AS cuotaId, pe.id AS clienteId, pe.nombre AS cliente, u.nombre AS cobrador,
               pr.modalidad AS modalidad, c.numero AS numero, c.fechaCobro AS fechaCobro, c.monto AS monto
        FROM cuotas c
        INNER JOIN prestamos pr ON pr.id = c.prestamoId
        INNER JOIN personas pe ON pe.id = pr.personaId
        LEFT JOIN usuarios u ON u.id = pe.usuarioId
        WHERE pr.activo = 1 AND c.pagada = 0 AND c.fechaCobro <= :finDelDia
          AND (:zonaId IS NULL OR pe.usuarioId = :zonaId)
        ORDER BY pe.nombre, c.fechaCobro
    """)
    /**
     * A null zonaId skips the zone filter and returns every client. The LEFT JOIN keeps clients
     * without a user, with cobrador as null, but only when zonaId is null. Otherwise the equality
     * drops them.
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
