/*
 * Value types that each Columna in the sync schema declares.
 */
package com.dalsavel.prestamo.sync

enum class Tipo { TEXTO, ENTERO, REAL }
