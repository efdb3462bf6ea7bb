/*
 * A score value paired with label and description lines.
 */
package com.dalsavel.prestamo.domain

data class Puntaje(val valor: Int, val detalle: List<Pair<String, String>>)
