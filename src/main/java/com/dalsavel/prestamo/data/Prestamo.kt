/*
 * Room entity for the "prestamos" table, where each row is a loan tied through foreign keys to a
 * debtor and an optional guarantor in Persona. A Persona still referenced as debtor can't be
 * deleted (RESTRICT), while deleting a guarantor sets garanteId to null.
 */
package com.dalsavel.prestamo.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Every foreign-key and grouping column is indexed, and uuid is unique, so two loans can't share
 * one.
 */
@Entity(
    tableName = "prestamos",
    foreignKeys = [
        ForeignKey(entity = Persona::class, parentColumns = ["id"], childColumns = ["deudorId"], onDelete = ForeignKey.RESTRICT),
        ForeignKey(entity = Persona::class, parentColumns = ["id"], childColumns = ["garanteId"], onDelete = ForeignKey.SET_NULL)
    ],
    indices = [Index("deudorId"), Index("garanteId"), Index("zonaId"), Index("grupoId"), Index("capitalId"), Index("uuid", unique = true)]
)
/**
 * A uuid built in code gets nuevoUuid(); the SQL default "" covers rows inserted without that
 * column.
 */
data class Prestamo(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val deudorId: Long,
    val garanteId: Long? = null,
    val zonaId: Long? = null,
    val grupoId: Long? = null,
    val monto: Double,
    val tasaInteres: Double,
    val frecuencia: String,
    val numeroCuotas: Int,
    val fechaInicio: Long,
    val tipoRecargo: String = "NINGUNO",
    val valorRecargo: Double = 0.0,
    val diasGracia: Int = 0,
    val diaCobro: Int? = null,
    val estado: String = "ACTIVO",
    val creadoPor: Long? = null,
    @ColumnInfo(defaultValue = "") val uuid: String = nuevoUuid(),
    val capitalId: Long? = null,
    val origen: String? = null,
    val nota: String? = null,
    val pagosAnteriores: String? = null,
    val tipo: String? = null,
    val interesFijo: Double? = null,
    val compuesto: Boolean? = null
)
