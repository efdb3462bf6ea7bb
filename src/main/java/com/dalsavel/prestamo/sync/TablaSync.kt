package com.dalsavel.prestamo.sync

/**
 * Only usuarios and personas set llaveNatural, and only auditoria sets bajar to false.
 */
data class TablaSync(
    val nombre: String,
    val columnas: List<Columna>,
    /** Columna que equivale a una clave natural estable, si la hay. */
    val llaveNatural: String? = null,
    /** Si el celular trae esta tabla del servidor. */
    val bajar: Boolean = true,
)
