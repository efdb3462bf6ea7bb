package com.dalsavel.prestamo.data

/** Una fila de la pantalla de cierres, con el nombre del cobrador ya resuelto. */
data class CierreFila(
    val id: Long,
    val cobrador: String,
    val fin: Long,
    val esperado: Double,
    val contado: Double,
    val diferencia: Double,
    /** "CERRADO", "REVISION" o "APROBADO". */
    val estado: String,
)
