package com.dalsavel.prestamo.exportar

/** Un fragmento de un párrafo con su formato: negrita, tamaño y color. */
data class Trozo(val texto: String, val negrita: Boolean = false, val tamano: Int = 11, val color: String = "FF0F172A")
