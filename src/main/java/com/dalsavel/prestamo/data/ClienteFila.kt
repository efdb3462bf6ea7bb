package com.dalsavel.prestamo.data

/** Una fila de la lista de clientes. */
data class ClienteFila(
    val id: Long,
    val cedula: String,
    val nombres: String,
    val apellidos: String,
    val archivado: Boolean,
    val zonaNombre: String?,
    val prestamosActivos: Int,
    val prestamosTotal: Int,
    /** Cuántas cuotas del cliente están atrasadas. */
    val cuotasAtrasadas: Int,
)
