/*
 * Three fixed time ranges, each with its display label.
 */
package com.dalsavel.prestamo.data

/** Rango de tiempo. */
enum class Periodo(val etiqueta: String) {
    HOY("Hoy"),
    SEMANA("Últimos 7 días"),
    MES("Este mes");
}
