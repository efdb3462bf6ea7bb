package com.dalsavel.prestamo.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** Un pool de capital. El saldo NO se guarda: se deriva de sus
    movimientos. */
@Entity(tableName = "capitales", indices = [Index("uuid", unique = true)])
data class Capital(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val nombre: String,
    val modo: String = "COMPUESTO",   // COMPUESTO o SIMPLE (config del pool)
    val activo: Boolean = true,
    val creado: Long,
    val notas: String? = null,
    val uuid: String = nuevoUuid(),
    /** Cartera declarada del capital; null si no se declaró. */
    val carteraDeclarada: Double? = null,
)
