package com.dalsavel.prestamo.exportar

/**
 * Una celda: texto o número, su estilo, y —si aplica— su desglose con colores.
 */
data class Celda(
    val texto: String? = null,
    val numero: Double? = null,
    val estilo: Int = Estilo.NORMAL,
    val trozos: List<Trozo>? = null,
)
