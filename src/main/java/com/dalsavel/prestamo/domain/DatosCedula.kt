package com.dalsavel.prestamo.domain

/** Datos leídos de la foto de una cédula; null donde no se pudo leer. */
data class DatosCedula(
    val nombres: String?,
    val apellidos: String?,
    val numeroCedula: String?,
    val fechaNacimiento: String?,
    val sexo: String?,
    val vencimiento: String?,
    val direccion: String?,
    val sector: String?,
    val municipio: String?,
) {
    /** true si no se leyó ningún dato. */
    val vacio: Boolean
        get() = listOf(nombres, apellidos, numeroCedula, fechaNacimiento, sexo, vencimiento, direccion, sector, municipio)
            .all { it == null }
}
