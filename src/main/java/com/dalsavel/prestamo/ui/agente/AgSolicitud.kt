/*
 * Holds one request row with its state, timestamps and optional access data.
 */
package com.dalsavel.prestamo.ui.agente

/**
 * esPlan is true only when tipo exactly equals "PLAN", so the default "NUEVO" or any other
 * spelling yields false.
 */
data class AgSolicitud(
    val id: Long,
    val negocio: String,
    val responsable: String,
    val telefono: String?,
    val meses: Int,
    val estado: String,
    val motivo: String?,
    val creado: Long,
    val cliente: String?,
    val clave: String?,
    val qr: String?,
    // tipo = "NUEVO" o "PLAN"
    val tipo: String = "NUEVO",
    val plan: String? = null
) { val esPlan get() = tipo == "PLAN" }
