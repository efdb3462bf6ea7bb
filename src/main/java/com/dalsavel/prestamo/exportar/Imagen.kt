package com.dalsavel.prestamo.exportar

/**
 * Una imagen flotante sobre la hoja: el PNG, el ancla (columna y fila) y su tamaño en píxeles.
 */
class Imagen(
    val png: ByteArray,
    val col: Int,
    val fila: Int,
    val anchoPx: Int,
    val altoPx: Int,
)
