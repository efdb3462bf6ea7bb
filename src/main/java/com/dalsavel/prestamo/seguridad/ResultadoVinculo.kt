/*
 * Carries a device link result: id, business, used count and limit.
 */
package com.dalsavel.prestamo.seguridad

data class ResultadoVinculo(
    val dispositivoId: Long,
    val negocio: String,
    val usados: Int,
    val limite: Int
)
