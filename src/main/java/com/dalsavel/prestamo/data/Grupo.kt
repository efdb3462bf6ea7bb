package com.dalsavel.prestamo.data

/** Un grupo dentro de una zona. */
data class Grupo(
    val id: Long = 0,
    val zonaId: Long,
    val nombre: String
)
