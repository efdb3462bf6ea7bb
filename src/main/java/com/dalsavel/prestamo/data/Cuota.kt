/*
 * Room entity for one installment of a loan, stored in the cuotas table with its capital,
 * interest, late charge and amount paid so far.
 */
package com.dalsavel.prestamo.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Deleting the parent Prestamo row also deletes its cuotas, and the unique uuid index rejects a
 * second row with the same uuid.
 */
@Entity(
    tableName = "cuotas",
    foreignKeys = [ForeignKey(entity = Prestamo::class, parentColumns = ["id"], childColumns = ["prestamoId"], onDelete = ForeignKey.CASCADE)],
    indices = [Index("prestamoId"), Index("fechaVencimiento"), Index("uuid", unique = true)]
)
data class Cuota(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val prestamoId: Long,
    val numero: Int,                  // 1..n
    val fechaVencimiento: Long,       // millis
    val capital: Double,
    val interes: Double,
    val recargo: Double = 0.0,        // cargos por mora
    val montoPagado: Double = 0.0,
    val estado: String = "PENDIENTE",
    @ColumnInfo(defaultValue = "") val uuid: String = nuevoUuid()
)
