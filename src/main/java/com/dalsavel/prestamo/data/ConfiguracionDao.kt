/*
 * Reads the whole configuracion table as a Room Flow that re-emits on changes, and upserts rows,
 * replacing any row with the same clave.
 */
package com.dalsavel.prestamo.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ConfiguracionDao {
    @Query("SELECT * FROM configuracion")
    fun todas(): Flow<List<Configuracion>>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun guardarTodas(items: List<Configuracion>)
}
