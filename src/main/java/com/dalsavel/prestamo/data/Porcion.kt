package com.dalsavel.prestamo.data

/** Una porción con su nombre y su valor. */
data class Porcion(
    val nombre: String,
    val valor: Double
)
