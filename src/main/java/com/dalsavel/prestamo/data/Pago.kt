package com.dalsavel.prestamo.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/** Un pago aplicado a una cuota + su recibo. */
@Entity(
    tableName = "pagos",
    foreignKeys = [
        ForeignKey(entity = Cuota::class, parentColumns = ["id"], childColumns = ["cuotaId"], onDelete = ForeignKey.CASCADE)
    ],
    indices = [Index("cuotaId"), Index("prestamoId"), Index("uuid", unique = true)]
)
/**
 * uuid is unique. Each new Pago gets a fresh uuid; copy() keeps the existing one.
 */
data class Pago(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val cuotaId: Long,
    val prestamoId: Long,
    val fecha: Long,
    val monto: Double,
    @ColumnInfo(defaultValue = "0.0") val descuento: Double = 0.0,
    val metodo: String = "EFECTIVO",
    val cobradorId: Long? = null,
    val numeroRecibo: String,
    @ColumnInfo(defaultValue = "") val uuid: String = nuevoUuid()
)
