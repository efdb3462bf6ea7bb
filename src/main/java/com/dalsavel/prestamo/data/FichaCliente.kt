package com.dalsavel.prestamo.data

import com.dalsavel.prestamo.domain.DatosHistorial
import com.dalsavel.prestamo.domain.Puntaje

/**
 * Todo lo que la ficha del cliente muestra de una vez: sus datos, el historial
 * con el cálculo de puntaje + nivel, y todos sus préstamos con sus cuotas.
 */
data class FichaCliente(
    val persona: Persona,
    val zonaNombre: String?,
    val historial: DatosHistorial,
    val puntaje: Puntaje,
    val nivel: String,
    /** Tasa de interés que la app sugiere. */
    val interesSugerido: Double,
    val prestamos: List<DetallePrestamo>
)
