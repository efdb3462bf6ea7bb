/*
 * Holds one closing's expected, counted and difference amounts, with its status and optional
 * approver.
 */
package com.dalsavel.prestamo.data

data class Descuadre(
    val fin: Long,
    val cobrador: String,
    val esperado: Double,
    val contado: Double,
    val diferencia: Double,
    val estado: String,
    val aprobadoPor: String?,
)
