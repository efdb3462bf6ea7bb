package com.dalsavel.prestamo.data

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * UN MOVIMIENTO del libro contable de UN capital. Sin vínculo, el prestamoId es null.
 */
@Entity(
    tableName = "movimientos_capital",
    indices = [Index("capitalId"), Index("fecha"), Index("prestamoId"), Index("pagoId"), Index("uuid", unique = true)]
)
data class MovimientoCapital(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val capitalId: Long,           // FK al capital (balde) al que pertenece el movimiento
    val fecha: Long,
    val tipo: String,
    val monto: Double,
    val prestamoId: Long? = null,
    val pagoId: Long? = null,      // vínculo al pago
    val usuarioId: Long? = null,   // quién ejecutó el movimiento
    val nota: String? = null,
    val uuid: String = nuevoUuid(),
)
