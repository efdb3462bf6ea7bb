package com.dalsavel.prestamo.ui.components

import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation

/** Agrega separador de miles (coma) mientras se escribe, p.ej. 740000 -> 740,000. */
object MascaraMonto : VisualTransformation {
    override fun filter(text: AnnotatedString): TransformedText {
        val raw = text.text
        // Separa parte entera de la decimal (si la hay).
        val punto = raw.indexOf('.')
        val entera = if (punto >= 0) raw.substring(0, punto) else raw
        val out = StringBuilder()
        // o2t[i] = posición en "out" donde cae el carácter i de "raw".
        val o2t = IntArray(raw.length + 1)
        // t2o[j] = posición en "raw" correspondiente a la posición j de "out".
        val t2o = IntArray(raw.length + raw.length / 3 + 2)
        var t = 0
        for (i in raw.indices) {
            // Inserta una coma si quedan grupos completos de 3 por delante en la parte entera.
            if (i in 1 until entera.length && (entera.length - i) % 3 == 0) {
                out.append(',')
                // A cursor on a comma maps back to the digit that follows it.
                t2o[t] = i
                t++
            }
            o2t[i] = t
            t2o[t] = i
            out.append(raw[i])
            t++
        }
        o2t[raw.length] = t
        t2o[t] = raw.length

        val mapa = object : OffsetMapping {
            // Out-of-range offsets are clamped to the array bounds instead of throwing.
            override fun originalToTransformed(offset: Int) = o2t[offset.coerceIn(0, raw.length)]
            override fun transformedToOriginal(offset: Int) = t2o[offset.coerceIn(0, t)]
        }
        return TransformedText(AnnotatedString(out.toString()), mapa)
    }
}
