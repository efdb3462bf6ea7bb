package com.dalsavel.prestamo.data

import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/** Un pago aplicado a una cuota + su recibo. */
@Entity(
    tableName = "pagos",
    foreignKeys = [
        ForeignKey(entity = Prestamo::class, parentColumns = ["id"], childColumns = ["prestamoId"]),
        ForeignKey(entity = Cuota::class, parentColumns = ["id"], childColumns = ["cuotaId"])
    ],
    indices = [Index("cuotaId"), Index("prestamoId"), Index("uuid", unique = true), Index("numeroRecibo", unique = true)]
)
/**
 * numeroRecibo and uuid are unique. Each new Pago gets a fresh uuid; copy() keeps the existing
 * one.
 */
data class Pago(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val cuotaId: Long,
    val prestamoId: Long,
    val fecha: Long,
    val monto: Double,
    val descuento: Double = 0.0,
    val metodo: String = "EFECTIVO",
    val cobradorId: Long? = null,
    val numeroRecibo: String,
    val uuid: String = nuevoUuid()
)
