package com.dalsavel.prestamo.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey
import java.util.UUID

/**
 * Registro de auditoría con encadenamiento de hash: cada evento guarda el
 * hash del evento anterior y el suyo propio.
 */
@Entity(tableName = "auditoria", indices = [Index("fecha"), Index("uuid", unique = true)])
data class Auditoria(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val fecha: Long,
    val usuarioId: Long?,
    val usuarioNombre: String,
    val accion: String,
    val entidad: String?,
    val entidadId: Long?,
    val detalle: String,
    val hashPrevio: String,
    val hash: String,
    @ColumnInfo(defaultValue = "") val uuid: String = UUID.randomUUID().toString()
)
