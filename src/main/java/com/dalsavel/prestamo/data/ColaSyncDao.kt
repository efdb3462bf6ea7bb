/*
 * Room DAO over the cola_sync table, read oldest first by id, with a live pending count and
 * deletes bounded by id.
 */
package com.dalsavel.prestamo.data

import androidx.room.Dao
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ColaSyncDao {
    /**
     * Since rows come in ascending id order, passing the last returned id to confirmar removes
     * exactly this batch and anything earlier.
     */
    @Query("SELECT * FROM cola_sync ORDER BY id ASC LIMIT :limite")
    suspend fun lote(limite: Int): List<CambioPendiente>

    @Query("SELECT COUNT(*) FROM cola_sync")
    fun pendientes(): Flow<Int>

    /**
     * Returns 0 for an empty table, because MAX over no rows is NULL.
     */
    @Query("SELECT COALESCE(MAX(id), 0) FROM cola_sync")
    suspend fun ultimoId(): Long

    /** Descarta los cambios con id ≤ hastaId. Idempotente. */
    @Query("DELETE FROM cola_sync WHERE id <= :hastaId")
    suspend fun confirmar(hastaId: Long)

    /** Descarta los cambios con id ≥ desdeId. */
    @Query("DELETE FROM cola_sync WHERE id >= :desdeId")
    suspend fun descartarDesde(desdeId: Long)
}
