package com.dalsavel.prestamo.data

/** Un préstamo con todas sus cuotas, para mostrar en fichas y detalles. */
data class DetallePrestamo(
    val prestamo: Prestamo,
    val cuotas: List<Cuota>
)
