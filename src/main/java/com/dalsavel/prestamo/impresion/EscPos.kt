package com.dalsavel.prestamo.impresion

import android.graphics.Bitmap
import android.graphics.Color
import java.io.ByteArrayOutputStream
import java.text.Normalizer
import kotlin.math.min

/**
 * Comandos ESC/POS mínimos para térmicas. Solo escribe bytes en memoria.
 *
 * Los acentos se codifican con la tabla PC850 (ESC t 2).
 */
class EscPos(anchoMm: Int) {

    val columnas = columnasPara(anchoMm)

    /** Ancho de impresión del cabezal en píxeles, para generar el QR/línea a medida. */
    val anchoPx = if (anchoMm >= 80) 576 else 384

    private val salida = ByteArrayOutputStream()

    init {
        // Every instance's bytes begin with the reset, followed by the code table selection that
        // codificar relies on.
        cmd(0x1B, 0x40)        // ESC @ : inicializar
        cmd(0x1B, 0x74, 0x02)  // ESC t 2 : tabla PC850
    }

    /** Texto centrado, con negrita opcional (cabecera, totales). */
    fun centro(texto: String, negrita: Boolean = false) {
        cmd(0x1B, 0x61, 0x01)  // ESC a 1 : centrar
        setNegrita(negrita)
        escribir(texto)
        // Bold and alignment are restored so later lines print plain and left-aligned.
        setNegrita(false)
        cmd(0x1B, 0x61, 0x00)  // ESC a 0 : volver a izquierda
    }

    /** Texto a la izquierda, con envoltura a las columnas del papel. */
    fun izquierda(texto: String) = escribir(texto)

    /** Fila de dos columnas: izquierda y derecha alineada (ej. concepto … $total). */
    fun dosColumnas(izq: String, der: String) {
        for (linea in dos(izq, der, columnas)) {
            salida.write(codificar("$linea\n"))
        }
    }

    /** Línea punteada de separación, impresa como imagen. */
    fun separador() = imagenExacta(QrBitmap.lineaPunteada(anchoPx))

    /** Avanza [lineas] líneas en blanco. */
    fun alimentar(lineas: Int) = cmd(0x1B, 0x64, lineas)  // ESC d n

    /** Corte parcial con avance (1D 56 42 00). */
    fun cortar() = cmd(0x1D, 0x56, 0x42, 0x00)

    /** Sello con QR + "RECIBO VERIFICABLE" centrado. */
    fun sello(datos: String) {
        imagenExacta(QrBitmap.sello(datos, anchoPx))
        centro("RECIBO VERIFICABLE", negrita = true)
    }

    /** Imprime [original] escalado al ancho del cabezal. */
    fun imagen(original: Bitmap) {
        // This keeps the aspect ratio: 800×400 at 384 px becomes 384×192. Height is at least one
        // row, since createScaledBitmap rejects zero.
        val alto = (original.height.toFloat() * anchoPx / original.width).toInt().coerceAtLeast(1)
        val b = Bitmap.createScaledBitmap(original, anchoPx, alto, true)
        imagenExacta(b)
    }

    /** Imprime un Bitmap **sin re-escalar** (su ancho ya es el del cabezal) como imagen raster. */
    fun imagenExacta(b: Bitmap) {
        val ancho = b.width
        // Each byte holds eight pixels, rounded up: 384 px gives 48 bytes, 100 px gives 13, and
        // the unused trailing bits stay 0.
        val bytesAncho = (ancho + 7) / 8
        val fila = IntArray(ancho)
        var y = 0
        while (y < b.height) {
            // The image is sent in bands of at most FRANJA rows, each with its own header: 300
            // rows go as 128, 128 and 44.
            val alto = min(FRANJA, b.height - y)
            cmd(0x1D, 0x76, 0x30, 0x00,
                bytesAncho and 0xFF, bytesAncho shr 8, alto and 0xFF, alto shr 8)
            repeat(alto) {
                b.getPixels(fila, 0, ancho, 0, y + it, ancho, 1)
                for (col in 0 until bytesAncho) {
                    var byte = 0
                    for (bit in 0 until 8) {
                        val x = col * 8 + bit
                        if (x >= ancho) break
                        val p = fila[x]
                        val gris = 0.3 * Color.red(p) + 0.59 * Color.green(p) + 0.11 * Color.blue(p)
                        // A pixel prints black only when it is more than half opaque and its
                        // weighted gray is under 128, so transparent pixels stay white. Bit 7 is
                        // the leftmost pixel.
                        if (Color.alpha(p) > 128 && gris < 128) byte = byte or (0x80 shr bit)
                    }
                    salida.write(byte)
                }
            }
            y += alto
        }
    }

    fun bytes(): ByteArray = salida.toByteArray()

    private fun cmd(vararg bytes: Int) {
        for (b in bytes) salida.write(b)
    }

    private fun setNegrita(on: Boolean) = cmd(0x1B, 0x45, if (on) 1 else 0)  // ESC E n

    private fun escribir(texto: String) {
        for (linea in envolver(texto, columnas)) {
            salida.write(codificar("$linea\n"))
        }
    }

    companion object {
        /** Alto (px) de cada franja en el raster `GS v 0`. */
        private const val FRANJA = 128
        // ── Acentos → tabla PC850 ────────────────────────────────────────────────
        private val PC850: Map<Char, Int> = mapOf(
            'á' to 0xA0, 'é' to 0x82, 'í' to 0xA1, 'ó' to 0xA2, 'ú' to 0xA3,
            'Á' to 0xB5, 'É' to 0x90, 'Í' to 0xD6, 'Ó' to 0xE0, 'Ú' to 0xE9,
            'ñ' to 0xA4, 'Ñ' to 0xA5,
            'ü' to 0x81, 'Ü' to 0x9A,
            '¿' to 0xA8, '¡' to 0xAD,
            '°' to 0xF8, 'º' to 0xA7, 'ª' to 0xA6, '«' to 0xAE, '»' to 0xAF, '·' to 0xFA,
        )

        /** Columnas de texto según el ancho del papel. */
        fun columnasPara(anchoMm: Int): Int =
            if (anchoMm >= 80) 48 else 32

        /** Descripción a la izquierda y monto a la derecha, en columnas de ancho fijo. */
        fun dos(izq: String, der: String, columnas: Int): List<String> {
            // This needs at least one space between both parts, and the padding right-aligns der:
            // 7 and 6 chars at 32 columns get 19 spaces.
            if (izq.length + 1 + der.length <= columnas) {
                return listOf(izq + " ".repeat(columnas - izq.length - der.length) + der)
            }
            // No cabe en una línea: concepto envuelto + monto a la derecha.
            return envolver(izq, columnas) + der.padStart(columnas)
        }

        /** Parte por palabras para que ninguna línea supere [columnas]. */
        fun envolver(texto: String, columnas: Int): List<String> {
            val lineas = mutableListOf<String>()
            var actual = ""
            val palabras = texto.split(" ")
            for (p in palabras) {
                var rest = p
                // Palabra más larga que el papel: se corta en trozos.
                while (rest.length > columnas) {
                    if (actual.isNotEmpty()) { lineas += actual; actual = "" }
                    lineas += rest.take(columnas)
                    rest = rest.drop(columnas)
                }
                actual = when {
                    actual.isEmpty() -> rest
                    actual.length + 1 + rest.length <= columnas -> "$actual $rest"
                    else -> { lineas += actual; rest }
                }
            }
            // Empty text still yields one empty line, which prints as a blank line.
            lineas += actual
            return lineas
        }

        /** Codifica a PC850 byte a byte; lo no representable cae a ASCII o "?". */
        fun codificar(texto: String): ByteArray {
            val out = ByteArrayOutputStream()
            for (ch in texto.replace('…', '.').replace('–', '-').replace('—', '-')
                .replace('“', '"').replace('”', '"').replace('‘', '\'').replace('’', '\'')) {
                when {
                    ch == '\n' -> out.write('\n'.code)
                    ch in ' '..'~' -> out.write(ch.code)
                    ch in PC850 -> out.write(PC850[ch]!!)
                    else -> {
                        // Conserva la letra base sin tilde ("é"→"e").
                        val base = Normalizer.normalize(ch.toString(), Normalizer.Form.NFD)
                            .firstOrNull { it.code in 0x20..0x7E }
                        // NFD splits off the accent and keeps the ASCII base letter. Characters
                        // without one, including each half of a surrogate pair, become '?'.
                        out.write(base?.code ?: '?'.code)
                    }
                }
            }
            return out.toByteArray()
        }
    }
}
