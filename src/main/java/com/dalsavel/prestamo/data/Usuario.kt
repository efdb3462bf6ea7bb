package com.dalsavel.prestamo.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Inserts, updates and deletes here are queued in cola_sync by triggers that read id and uuid.
 */
@Entity(tableName = "usuarios", indices = [Index("usuario", unique = true), Index("uuid", unique = true)])
data class Usuario(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val nombre: String,
    val usuario: String,
    val claveHash: String,
    val rol: String,
    /** Zona asignada (opcional). */
    val zonaId: Long? = null,
    val activo: Boolean = true,
    val recuperacionHash: String? = null,
    /** true = a la espera de aprobación. */
    @ColumnInfo(defaultValue = "0") val pendiente: Boolean = false,
    /** true = ve todas las zonas. */
    @ColumnInfo(defaultValue = "0") val verTodasZonas: Boolean = false,
    /** Identidad estable: la conserva al sincronizar entre celulares. */
    @ColumnInfo(defaultValue = "") val uuid: String = nuevoUuid()
)
