package com.dalsavel.prestamo.data

import androidx.room.Entity
import androidx.room.PrimaryKey

// Pares clave-valor para guardar ajustes de la app (ej.: los datos del recibo).
@Entity(tableName = "configuracion")
data class Configuracion(
    @PrimaryKey val clave: String,
    val valor: String,
)
