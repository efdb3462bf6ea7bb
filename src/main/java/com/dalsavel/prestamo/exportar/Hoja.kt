package com.dalsavel.prestamo.exportar

import java.util.SortedMap

/**
 * Una hoja del libro: celdas por fila y columna, tamaños, rangos combinados, enlaces e imágenes.
 */
class Hoja(
    val nombre: String,
    val sinCuadricula: Boolean = false,
) {
    /**
     * Rows and columns are sorted maps, so cells come out in row, then column, order whatever the
     * insertion order.
     */
    internal val filas = sortedMapOf<Int, SortedMap<Int, Celda>>()

    /** Alto personalizado por fila, en puntos. */
    internal val altos = mutableMapOf<Int, Double>()

    /** Ancho personalizado por columna, en caracteres. */
    internal val anchos = sortedMapOf<Int, Double>()

    /** Rangos combinados, ej. "A1:D1". */
    internal val combinadas = mutableListOf<String>()

    /** (celda -> "'Hoja Destino'!A1") para convertir el texto en enlace. */
    internal val enlaces = mutableListOf<Pair<String, String>>()

    /** Imágenes flotantes. */
    internal val imagenes = mutableListOf<Imagen>()

    fun celda(fila: Int, col: Int, c: Celda) {
        // The row map is created on the first cell. Writing the same (fila, col) again replaces
        // the earlier cell.
        filas.getOrPut(fila) { sortedMapOf() }[col] = c
    }

    fun texto(fila: Int, col: Int, t: String, estilo: Int = Estilo.TEXTO) =
        celda(fila, col, Celda(texto = t, estilo = estilo))

    fun numero(fila: Int, col: Int, n: Double, estilo: Int = Estilo.DINERO) =
        celda(fila, col, Celda(numero = n, estilo = estilo))

    /** Alto de fila en puntos. */
    fun alto(fila: Int, puntos: Double) {
        altos[fila] = puntos
    }

    /** Ancho de columna en caracteres. */
    fun ancho(col: Int, caracteres: Double) {
        anchos[col] = caracteres
    }

    fun combinar(f1: Int, c1: Int, f2: Int, c2: Int) {
        // Each call appends a range string, and repeated ranges are kept as given.
        combinadas += "${ref(f1, c1)}:${ref(f2, c2)}"
    }

    /** Convierte (fila, col) en enlace a otra hoja. */
    fun enlace(fila: Int, col: Int, hojaDestino: String, celdaDestino: String = "A1") {
        // Single quotes in the sheet name are doubled and the name is quoted. For example, Mes'1
        // becomes 'Mes''1'!A1.
        enlaces += ref(fila, col) to "'${hojaDestino.replace("'", "''")}'!$celdaDestino"
    }

    /** Inserta un PNG anclado en (col, fila). */
    fun imagen(png: ByteArray, col: Int, fila: Int, anchoPx: Int, altoPx: Int) {
        imagenes += Imagen(png, col, fila, anchoPx, altoPx)
    }
}
