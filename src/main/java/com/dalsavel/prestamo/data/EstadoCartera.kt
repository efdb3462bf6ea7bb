package com.dalsavel.prestamo.data

/**
 * Estados de morosidad del cliente en la cartera.
 *  - Al día: sin atraso.
 *  - Atrasada 1–30 días: atraso corto.
 *  - Más de 30 días: atraso largo.
 */
object EstadoCartera {
    /**
     * Values are display text with accents and an en dash.
     */
    const val AL_DIA = "Al día"
    const val ATRASO_CORTO = "Atrasada 1–30 días"
    const val ATRASO_LARGO = "Más de 30 días"
}
