/*
 * Room access to the hash-chained audit log: it inserts events, returns the newest one so the next
 * event can link to it, and lists or searches events.
 */
package com.dalsavel.prestamo.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface AuditoriaDao {
    @Insert
    suspend fun insertar(a: Auditoria): Long

    /** Último evento de la cadena (para enlazar el siguiente). */
    @Query("SELECT * FROM auditoria ORDER BY id DESC LIMIT 1")
    suspend fun ultimo(): Auditoria?

    @Query("SELECT * FROM auditoria ORDER BY id ASC")
    suspend fun todos(): List<Auditoria>

    /**
     * An empty texto matches every row. Any other texto is applied with LIKE as given, so callers
     * must add their own wildcards. Both date bounds are inclusive.
     */
    @Query("""
        SELECT * FROM auditoria
        WHERE fecha BETWEEN :desde AND :hasta
          AND (:texto = '' OR accion LIKE :texto OR usuarioNombre LIKE :texto
               OR detalle LIKE :texto OR entidad LIKE :texto)
        ORDER BY fecha DESC""")
    fun buscar(desde: Long, hasta: Long, texto: String): Flow<List<Auditoria>>
}
