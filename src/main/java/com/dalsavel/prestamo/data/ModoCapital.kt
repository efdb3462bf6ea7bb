package com.dalsavel.prestamo.data

/**
 * Cómo se trata la ganancia de los préstamos.
 *
 * SIMPLE: la ganancia queda aparte para retirarla.
 *
 * COMPUESTO: la ganancia se suma al disponible y se vuelve a prestar.
 */
object ModoCapital {
    const val SIMPLE = "SIMPLE"
    const val COMPUESTO = "COMPUESTO"

    /**
     * Any value other than SIMPLE, even an unknown string, reads as compound.
     */
    fun nombre(m: String): String = when (m) {
        SIMPLE -> "Simple"
        else -> "Compuesto"
    }

    /**
     * Same fallback as nombre: anything not SIMPLE gets the compound text.
     */
    fun detalle(m: String): String = when (m) {
        SIMPLE -> "La ganancia queda aparte para retirarla"
        else -> "La ganancia se suma al disponible y se vuelve a prestar"
    }
}
