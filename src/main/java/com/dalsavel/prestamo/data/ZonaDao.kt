/*
 * Room access for zonas and grupos. List queries return a Flow that re-emits when the table
 * changes; the other calls are suspend functions.
 */
package com.dalsavel.prestamo.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface ZonaDao {
    @Query("SELECT * FROM zonas ORDER BY nombre")
    fun zonas(): Flow<List<Zona>>

    /**
     * Returns the id of the new row.
     */
    @Insert
    suspend fun insertarZona(zona: Zona): Long

    /**
     * Room finds the row to change by its id.
     */
    @Update
    suspend fun actualizarZona(zona: Zona)

    /**
     * NOCASE makes "Norte" match "norte". It returns null when nothing matches.
     */
    @Query("SELECT * FROM zonas WHERE nombre = :nombre COLLATE NOCASE LIMIT 1")
    suspend fun porNombre(nombre: String): Zona?

    @Query("SELECT * FROM grupos WHERE zonaId = :zonaId ORDER BY nombre")
    fun gruposDeZona(zonaId: Long): Flow<List<Grupo>>

    /**
     * Returns the new grupo's id.
     */
    @Insert
    suspend fun insertarGrupo(grupo: Grupo): Long
}
