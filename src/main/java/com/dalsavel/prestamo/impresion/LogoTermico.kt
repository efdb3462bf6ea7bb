package com.dalsavel.prestamo.impresion

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import com.dalsavel.prestamo.data.ConfigRecibo
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * Prepara un logo para impresora térmica de rollo: cuadra su tamaño, le agrega márgenes y lo
 * convierte a blanco y negro (umbral o tramado Floyd–Steinberg) con ajuste de contraste.
 */
object LogoTermico {

    const val TAMANO_MIN = 20f
    const val TAMANO_MAX = 100f
    const val ESPACIO_MAX = 80f
    private const val ALTO_MAX = 800

    /** Valores por defecto. */
    const val TAMANO = 60f
    const val POSICION_X = 0f
    const val ARRIBA = 0f
    const val ABAJO = 8f
    const val CONTRASTE = 50f

    /**
     * Prepara el bitmap **ya en blanco y negro**, cuadrado a los márgenes, con el espacio de arriba
     * y de abajo reservado. Contraste bajo = casi todo blanco; alto = casi todo negro (el mapeo es directo).
     *
     * @param anchoPx Ancho del canvas térmico; si no se indica, se deduce de [ConfigRecibo.anchoMm].
     * @return El bitmap listo para imprimir.
     */
    fun preparar(
        original: Bitmap,
        c: ConfigRecibo,
        anchoPx: Int = anchoPx(c.anchoMm),
    ): Bitmap {
        val maxLogo = anchoPx
        // The logo width is a percentage of the full canvas, kept between 8 px and the canvas
        // width. For example, 60 on 384 px gives 230.
        var dw = (maxLogo * (c.logoTamano.coerceIn(TAMANO_MIN, TAMANO_MAX) / 100f)).roundToInt()
            .coerceIn(8, maxLogo)
        // Height keeps the original's aspect ratio and is at least 1 px. A 2:1 original at 230
        // wide gives 115.
        var dh = (dw * original.height.toFloat() / original.width).roundToInt().coerceAtLeast(1)
        // Cualquier proporción se encaja en el alto máximo: nunca se recorta.
        if (dh > ALTO_MAX) { dh = ALTO_MAX; dw = (dh * original.width.toFloat() / original.height).roundToInt().coerceIn(1, maxLogo) }

        val libre = maxLogo - dw
        // logoX maps -100 to the left edge (0), 0 to centered (libre / 2) and 100 to the right
        // edge (libre). For example, with 384 px and dw 230, libre is 154 and logoX 0 gives ox 77.
        val ox = ((libre.toFloat() / 2f) * ((c.logoX.coerceIn(-100f, 100f) / 100f) + 1f)).roundToInt().coerceIn(0, libre)
        val oy = c.logoArriba.roundToInt().coerceIn(0, ESPACIO_MAX.toInt())
        val abajo = c.logoAbajo.roundToInt().coerceIn(0, ESPACIO_MAX.toInt())
        val alto = oy + dh + abajo

        // Sobre blanco; los píxeles de abajo quedan en blanco = el espacio.
        val cuadrado = Bitmap.createBitmap(maxLogo, alto, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(cuadrado).apply { drawColor(Color.WHITE) }
        canvas.drawBitmap(
            original, null,
            Rect(ox, oy, ox + dw, oy + dh),
            Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG),
        )

        // Umbral a partir del contraste; solo se procesan los píxeles del logo dibujado.
        val threshDraw = c.logoContraste.coerceIn(0f, 100f) * 1.75f + 40f
        val pixels = IntArray(dw * dh)
        // Only the logo rectangle is read and written back (stride dw), so the top, bottom and
        // side margins stay plain white.
        cuadrado.getPixels(pixels, 0, dw, ox, oy, dw, dh)
        // The threshold runs from 40 at contrast 0 to 215 at 100. The default of 50 gives 127.5.
        if (c.logoTramado) tramar(pixels, dw, dh, threshDraw) else umbralizar(pixels, threshDraw)
        cuadrado.setPixels(pixels, 0, dw, ox, oy, dw, dh)
        return cuadrado
    }

    /** Luminancia aproximada (pesos 0.3 / 0.59 / 0.11). */
    private fun luz(p: Int): Float = 0.3f * Color.red(p) + 0.59f * Color.green(p) + 0.11f * Color.blue(p)

    private fun umbralizar(px: IntArray, thresh: Float) {
        for (i in px.indices) px[i] = if (luz(px[i]) >= thresh) Color.WHITE else Color.BLACK
    }

    /**
     * Tramado Floyd–Steinberg. El umbral desplaza la rampa: contraste alto = más negro.
     */
    private fun tramar(px: IntArray, w: Int, h: Int, thresh: Float) {
        // Shifting every luminance by 128 - thresh makes the fixed cut at 128 below equal to
        // comparing the raw luminance against thresh.
        val off = 128f - thresh  // thresh 128 -> `v = lum`
        val v = FloatArray(px.size) { luz(px[it]) + off }
        for (y in 0 until h) for (x in 0 until w) {
            val i = y * w + x
            val out = if (v[i] < 128f) 0f else 255f   // 0 = negro, 255 = blanco
            px[i] = if (out == 0f) Color.BLACK else Color.WHITE
            val err = v[i] - out
            // The error goes only to pixels not yet visited; the weights 7, 3, 5 and 1 sum to
            // 16/16.
            if (x + 1 < w) v[i + 1] += err * 7 / 16
            if (y + 1 < h) {
                if (x > 0) v[i + w - 1] += err * 3 / 16
                v[i + w] += err * 5 / 16
                if (x + 1 < w) v[i + w + 1] += err * 1 / 16
            }
        }
    }

    /**
     * Rolls of 80 mm or wider get 576 px. Anything narrower gets 384.
     */
    fun anchoPx(anchoMm: Int) = if (anchoMm >= 80) 576 else 384
}
