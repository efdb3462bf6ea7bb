/*
 * Holds one client's identity, status, Long date fields and pricing as an immutable value with
 * generated equality and copy.
 */
package com.dalsavel.prestamo.ui.agente

/**
 * plan and planPendiente default to null and false, so constructor calls may omit them.
 */
data class AgCliente(
    val id: Long, val codigo: String, val negocio: String, val responsable: String,
    val telefono: String?, val estado: String, val estadoTexto: String,
    val demo: Boolean, val pagadoHasta: Long, val graciaHasta: Long, val desde: Long,
    val precio: Double?, val dejado: Double,
    val plan: String? = null,
    val planPendiente: Boolean = false
)
