package com.dalsavel.prestamo.domain

import java.util.UUID

/**
 * Manejo de clientes sin cédula.
 *
 * Para estos clientes el sistema genera un identificador interno con el prefijo [PREFIJO].
 *
 * Un identificador generado localmente solo es único *en este dispositivo*.
 */
object SinCedula {

    /** Marca un cliente como "sin cédula real". */
    const val PREFIJO = "SIN-"

    /** Genera un identificador nuevo, único en este dispositivo. Ej: `SIN-A1B2C3D4`. */
    fun nueva(): String =
        PREFIJO + UUID.randomUUID().toString().replace("-", "").take(8).uppercase()

    /** true si no hay cédula real. null, blanco o el prefijo SIN- cuentan como "sin cédula". */
    fun es(c: String?): Boolean =
        c.isNullOrBlank() || c.startsWith(PREFIJO)

    /** Lo que se muestra en los listados. */
    fun mostrar(c: String?): String = if (es(c)) "Sin cédula" else c!!
}
