/*
 * Holds one payment's Long moment, amount, method, and a nullable reference and note.
 */
package com.dalsavel.prestamo.ui.agente

data class AgPago(
    val momento: Long, val monto: Double, val metodo: String,
    val referencia: String?, val nota: String?
)
