package com.dalsavel.prestamo.data

/** Total agrupado por capital. */
data class CarteraFila(val capitalId: Long, val total: Double)
