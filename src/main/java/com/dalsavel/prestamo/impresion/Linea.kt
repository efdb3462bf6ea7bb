package com.dalsavel.prestamo.impresion

/**
 * Piezas de las que se arma un recibo.
 */
sealed class Linea {
    /**
     * Separador and Logo carry no data. Centro is not bold unless asked.
     */
    object Separador : Linea()
    data class Izq(val texto: String) : Linea()
    data class Centro(val texto: String, val negrita: Boolean = false) : Linea()

    /** Dos columnas: algo a la izquierda, algo alineado a la derecha. */
    data class Dos(val izq: String, val der: String) : Linea()

    /** El logo del negocio. */
    object Logo : Linea()

    /** Un código QR con el contenido dado. */
    data class Qr(val contenido: String) : Linea()
}
