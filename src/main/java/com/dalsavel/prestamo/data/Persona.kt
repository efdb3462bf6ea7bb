package com.dalsavel.prestamo.data

/**
 * Un cliente: datos personales, fotos de perfil y de la cédula, zona y
 * marca de archivado.
 */
data class Persona(
    val id: Long = 0,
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
    val archivado: Boolean = false,
    val uuid: String = nuevoUuid(),
)
