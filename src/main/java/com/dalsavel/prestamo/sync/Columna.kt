package com.dalsavel.prestamo.sync

/**
 * Una columna de una tabla, con su nombre en el celular ([local]) y en el
 * servidor ([servidor]).
 *
 * [ref] indica que la columna guarda el id de otra entidad y nombra la
 * tabla a la que apunta.
 */
data class Columna(
    val local: String,
    val servidor: String,
    val tipo: Tipo,
    val ref: String? = null,
)
