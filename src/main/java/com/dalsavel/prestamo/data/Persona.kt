package com.dalsavel.prestamo.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Un cliente: datos personales, fotos de perfil y de la cédula, zona y
 * marca de archivado.
 */
@Entity(tableName = "personas", indices = [Index("cedula", unique = true), Index("uuid", unique = true)])
data class Persona(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val cedula: String,
    val nombres: String,
    val apellidos: String,
    val fechaNacimiento: String? = null,
    val sexo: String? = null,
    val estadoCivil: String? = null,
    val telefono: String? = null,
    val direccion: String? = null,
    val ocupacion: String? = null,
    val fotoPerfil: String? = null,
    val fotoCedulaFrente: String? = null,
    val fotoCedulaReverso: String? = null,
    val zonaId: Long? = null,
    @ColumnInfo(defaultValue = "0") val archivado: Boolean = false,
    @ColumnInfo(defaultValue = "") val uuid: String = nuevoUuid(),
)
