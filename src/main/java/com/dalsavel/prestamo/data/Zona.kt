package com.dalsavel.prestamo.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique uuid index rejects a second row with the same uuid.
 */
@Entity(tableName = "zonas", indices = [Index("uuid", unique = true)])
data class Zona(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val nombre: String,
    val activa: Boolean = true,
    /** Identidad estable: la conserva al sincronizar entre celulares. */
    @ColumnInfo(defaultValue = "") val uuid: String = nuevoUuid()
)
