package com.dalsavel.prestamo.ui.components

import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.text.input.KeyboardType
import java.util.Locale

// Teclado numérico decimal para escribir montos.
val TecladoMonto = KeyboardOptions(keyboardType = KeyboardType.Decimal)

/**
 * Normaliza un texto que se va a guardar como monto: quita todo lo que no sea
 * dígito o punto → punto único, parte entera hasta [maxEnteros] y HASTA 2
 * decimales (centavos).
 *
 * 12 dígitos = hasta 999,999,999,999.99.
 */
fun limpiarMonto(texto: String, maxEnteros: Int = 12): String {
    val sb = StringBuilder()
    var tienePunto = false
    var enteros = 0
    var decimales = 0
    for (c in texto) {
        when {
            // Extra integer digits are dropped, not rejected: with 12, a 13-digit input keeps the
            // first 12.
            c.isDigit() && !tienePunto -> if (enteros < maxEnteros) { sb.append(c); enteros++ }
            c.isDigit() && tienePunto  -> if (decimales < 2) { sb.append(c); decimales++ }
            // Only the first point counts; later points, commas and letters are dropped:
            // "1,234.5.6" → "1234.56".
            c == '.' && !tienePunto    -> {
                if (enteros == 0) sb.append("0.") else sb.append('.')
                tienePunto = true
                if (enteros == 0) enteros = 1
            }
        }
    }
    // Sin ceros a la izquierda innecesarios: se quita el "0" LÍDER cuando el segundo
    // carácter NO es el punto decimal ("020.00"→"20.00", "007"→"7"), pero se conserva
    // "0.5". Bucle por si quedaron varios ceros ("000.5" → "0.5").
    var resultado = sb.toString()
    // The length check keeps "" empty and a lone "0" as "0".
    while (resultado.length > 1 && resultado[0] == '0' && resultado[1] != '.') {
        resultado = resultado.substring(1)
    }
    return resultado
}

// Muestra un monto con coma de miles (12,003 · 12,003.50), sin .00 si es entero.
fun conComas(v: Double): String {
    // Locale.US fixes comma grouping and a decimal point whatever the device locale; rounding
    // comes first, so 12.999 → "13".
    val s = String.format(Locale.US, "%,.2f", v)
    return if (s.endsWith(".00")) s.dropLast(3) else s
}
