/*
 * Room access to the llaves table: insert a LlaveDispositivo, or look one up by keyId.
 */
package com.dalsavel.prestamo.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query

@Dao
interface LlaveDao {
    @Insert
    suspend fun insertar(llave: LlaveDispositivo): Long

    /**
     * Returns null if no row matches; the unique keyId index allows at most one.
     */
    @Query("select * from llaves where keyId = :keyId")
    suspend fun porKeyId(keyId: String): LlaveDispositivo?
}
