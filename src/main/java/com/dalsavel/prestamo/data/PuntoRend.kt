package com.dalsavel.prestamo.data

/** Un punto de la serie de rendimiento. */
data class PuntoRend(val etiqueta: String, val cobrado: Double, val capital: Double, val interes: Double, val prestado: Double)
