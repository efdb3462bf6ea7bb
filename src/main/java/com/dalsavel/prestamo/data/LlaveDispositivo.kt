package com.dalsavel.prestamo.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Una llave pública registrada para un dispositivo.
 */
@Entity(tableName = "llaves", indices = [Index("keyId", unique = true)])
data class LlaveDispositivo(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val keyId: String,
    val dispositivo: String,
    val clavePublicaB64: String,
    val activa: Boolean = true,
    val creada: Long
)
