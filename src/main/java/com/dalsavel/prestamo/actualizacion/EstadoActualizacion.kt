/*
 * Represents update status as a sealed set of states, so a `when` can cover every case. Every
 * state except AlDia carries the VersionNueva it concerns. Descargando adds a progress Float,
 * Lista adds a File, and Fallo adds a message.
 */
package com.dalsavel.prestamo.actualizacion

import java.io.File

/**
 * Estados del ciclo de actualización.
 */
sealed class EstadoActualizacion {
    object AlDia : EstadoActualizacion()

    data class Disponible(val v: VersionNueva) : EstadoActualizacion()

    data class Descargando(val v: VersionNueva, val progreso: Float) : EstadoActualizacion()

    data class Lista(val v: VersionNueva, val archivo: File) : EstadoActualizacion()

    data class Fallo(val v: VersionNueva, val mensaje: String) : EstadoActualizacion()
}
