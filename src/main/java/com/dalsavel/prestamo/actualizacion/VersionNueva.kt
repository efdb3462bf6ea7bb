package com.dalsavel.prestamo.actualizacion

// Datos de una versión disponible de la aplicación.
data class VersionNueva(
    val code: Long,
    val nombre: String,
    val notas: String,
    val tamano: Long,
    val sha256: String,
    val obligatoria: Boolean,
    val enlace: String,
    val base: String
)
