/*
 * Room queries for the pagos table. Per-loan payments come as a live Flow or a one-shot list, both
 * oldest first. pagosDeCliente joins prestamos to list a debtor's payments newest first.
 */
package com.dalsavel.prestamo.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface PagoDao {
    @Insert
    suspend fun insertar(pago: Pago): Long

    @Query("SELECT * FROM pagos WHERE prestamoId = :prestamoId ORDER BY fecha")
    fun pagosDePrestamo(prestamoId: Long): Flow<List<Pago>>

    @Query("SELECT * FROM pagos WHERE prestamoId = :prestamoId ORDER BY fecha")
    suspend fun pagosDePrestamoLista(prestamoId: Long): List<Pago>

    @Query("SELECT * FROM pagos WHERE id = :id")
    suspend fun porId(id: Long): Pago?

    @Query("SELECT * FROM pagos WHERE numeroRecibo = :numero")
    suspend fun porRecibo(numero: String): Pago?

    @Query("""
        SELECT p.* FROM pagos p
        JOIN prestamos pr ON p.prestamoId = pr.id
        WHERE pr.deudorId = :personaId
        ORDER BY p.fecha DESC
    """)
    suspend fun pagosDeCliente(personaId: Long): List<Pago>
}
