/*
 * Defines the Room table of cash closings, one row per collector cut, storing expected, counted
 * and difference amounts, a review status and a unique identifier.
 */
package com.dalsavel.prestamo.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * The unique index on uuid rejects a second row with an existing uuid, and the cobradorId index
 * backs lookups by collector.
 */
@Entity(tableName = "cierres", indices = [Index("cobradorId"), Index("uuid", unique = true)])
data class CierreCaja(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val cobradorId: Long,      // usuario del cobrador
    val inicio: Long,          // corte anterior
    val fin: Long,
    val esperado: Double,
    val contado: Double,
    val diferencia: Double,
    val estado: String,        // CERRADO, REVISION o APROBADO
    val aprobadoPor: Long? = null,
    val creado: Long,
    /** Identificador único del cierre. */
    @ColumnInfo(defaultValue = "") val uuid: String = nuevoUuid()
)
