/*
 * Holds one plan's pricing and limits, and derives from meses whether it is a trial and how its
 * length reads.
 */
package com.dalsavel.prestamo.ui.agente

data class AgPlan(
        val id: Long,
        val nombre: String,
        val descripcion: String?,
        val meses: Int,
        val precio: Double,
        val precioMensual: Double?,
        val telefonos: Int,
        val admins: Int) {
    val prueba get() = meses == 0
    /**
     * For example, meses 0 gives "Prueba gratis", 1 gives "1 mes" and 6 gives "6 meses".
     */
    val duracion get() = when (meses) { 0 -> "Prueba gratis"; 1 -> "1 mes"; else -> "$meses meses" }
}
