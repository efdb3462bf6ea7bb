/*
 * Maps stored frequency codes to Spanish display text, and each lookup treats any unrecognised
 * code as monthly.
 */
package com.dalsavel.prestamo.domain

/** Catálogo de frecuencias de cobro soportadas. */
object Frecuencias {
    const val DIARIO = "DIARIO"
    const val SEMANAL = "SEMANAL"
    const val QUINCENAL = "QUINCENAL"
    const val CADA15 = "CADA15"
    const val MENSUAL = "MENSUAL"

    /**
     * Holds code-to-label pairs in display order, and nombre searches this list.
     */
    val opciones = listOf(
        DIARIO to "Diario",
        SEMANAL to "Semanal",
        QUINCENAL to "Quincenal (15 y 30)",
        CADA15 to "Cada 15 días",
        MENSUAL to "Mensual"
    )

    /**
     * An unknown or empty code falls back to "Mensual" instead of failing.
     */
    fun nombre(f: String): String =
        opciones.firstOrNull { it.first == f }?.second ?: "Mensual"

    /** Forma singular en minúsculas de la frecuencia. */
    fun singular(f: String) = when (f) {
        // Any code not listed here, including unknown ones, gives "mensual" through else.
        DIARIO -> "diaria"
        SEMANAL -> "semanal"
        QUINCENAL -> "quincenal (15 y 30)"
        CADA15 -> "cada 15 días"
        else -> "mensual"
    }

    /** Forma plural en minúsculas de la frecuencia. */
    fun plural(f: String) = when (f) {
        // Uses the same fallback, so unlisted codes give "mensuales". CADA15 reads the same in
        // singular and plural.
        DIARIO -> "diarias"
        SEMANAL -> "semanales"
        QUINCENAL -> "quincenales (15 y 30)"
        CADA15 -> "cada 15 días"
        else -> "mensuales"
    }
}
