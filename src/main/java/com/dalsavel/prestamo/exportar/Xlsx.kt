package com.dalsavel.prestamo.exportar

/** 1 → A, 26 → Z, 27 → AA… */
fun ref(fila: Int, col: Int): String {
    var c = col
    val letras = StringBuilder()
    // Decrementing before the remainder gives bijective base 26: col 28 yields B, then A, so "AB";
    // col 0 yields just the row number.
    while (c > 0) { c--; letras.insert(0, ('A' + c % 26)); c /= 26 }
    return "$letras$fila"
}

/** Excel no admite `[ ] : * ? / \ '` ni más de 31 caracteres en el nombre de hoja. */
fun nombreHoja(t: String): String =
    t.replace(Regex("[\\[\\]:*?/\\\\']"), " ").trim().take(31).ifBlank { "Hoja" }

/** Escapa texto para XML. */
internal fun esc(texto: String): String = buildString(texto.length) {
    for (ch in texto) when (ch) {
        '&' -> append("&amp;")
        '<' -> append("&lt;")
        '>' -> append("&gt;")
        '"' -> append("&quot;")
        '\n', '\t' -> append(ch)
        else -> if (ch.code >= 0x20) append(ch)   // descarta control que rompe el XML
    }
}
