package com.dalsavel.prestamo.impresion

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.RectF
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import kotlin.ranges.coerceAtLeast
import kotlin.ranges.coerceIn

/**
 * Genera los bitmaps para impresión térmica:
 *  - [crear]: código QR en blanco y negro, cuadrado, con nitidez de píxel.
 *  - [sello]: el QR dentro de un recuadro redondeado, rodeado de un marco de puntos.
 *  - [lineaPunteada]: línea horizontal punteada.
 */
object QrBitmap {

    /** QR en blanco y negro a partir del texto. */
    fun crear(texto: String, lado: Int = 512): Bitmap {
        val matriz = QRCodeWriter().encode(texto, BarcodeFormat.QR_CODE, lado, lado, hints(1))
        val bmp = Bitmap.createBitmap(lado, lado, Bitmap.Config.RGB_565)
        for (x in 0 until lado) for (y in 0 until lado) {
            bmp.setPixel(x, y, if (matriz[x, y]) Color.BLACK else Color.WHITE)
        }
        return bmp
    }

    /**
     * QR en un canvas de todo el ancho: marco redondeado sólido + marco de puntos alrededor,
     * ambos centrados.
     */
    fun sello(texto: String, anchoPx: Int): Bitmap {
        // Matriz a tamaño natural (0 = lo más compacto) y se escala dibujando cada módulo
        // con Paint nítido.
        val matriz = QRCodeWriter().encode(texto, BarcodeFormat.QR_CODE, 0, 0, hints(0))
        // With size 0 and margin 0, the matrix holds one cell per module, so its width is the
        // module count.
        val mod = matriz.width
        val margenPct = 0.07f
        val portion = 0.62f // porción del ancho para el recuadro
        // For example, 384 px and 25 modules give 0.62 * 384 / 25 = 9, which is clamped to 8.
        var escala = ((portion * anchoPx.toFloat()) / mod).toInt().coerceIn(2, 8)
        val PAD = 9f
        // El margen depende del tamaño del QR: se achica la escala hasta que el recuadro
        // entre en el ancho.
        while (escala > 2 && marcoDe(mod, escala) + 2 * PAD + 8 > anchoPx) escala--
        val qrU = mod * escala
        // The quiet zone is 7% of the QR, at least 10 px. At 25 modules and scale 8: qrU 200,
        // quiet 14, qrPx 228.
        val quiet = (margenPct * qrU).coerceAtLeast(10f)
        val qrPx = qrU + 2 * quiet
        val pad = 12
        val w = anchoPx
        // Height is qrPx plus 30, so centering leaves 15 px above and below. That is enough for
        // the dotted frame 7 px outside the box.
        val h = (2 * PAD + qrPx + pad).toInt()
        val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        c.drawColor(Color.WHITE)
        val left = (w - qrPx) / 2f
        val top = (h - qrPx) / 2f
        val qrLeft = left + quiet
        val qrTop = top + quiet
        val negro = Paint().apply { color = Color.BLACK; isAntiAlias = false; style = Paint.Style.FILL }
        for (y in 0 until mod) for (x in 0 until mod) {
            if (matriz[x, y]) {
                // Each module is drawn as a full escala x escala square without anti-aliasing, so
                // its edges stay sharp for the printer.
                c.drawRect(qrLeft + x * escala, qrTop + y * escala,
                    qrLeft + (x + 1) * escala, qrTop + (y + 1) * escala, negro)
            }
        }
        val box = 0.075f * qrPx
        val stroke = Paint().apply {
            color = Color.BLACK; style = Paint.Style.STROKE; strokeWidth = 2f; isAntiAlias = false
        }
        c.drawRoundRect(RectF(left, top, left + qrPx, top + qrPx), box, box, stroke)
        // Marco exterior de puntos: más grande que la caja, centrado en el mismo centro.
        val gap = 7f
        val outer = Paint(stroke).apply { pathEffect = DashPathEffect(floatArrayOf(6f, 5f), 0f) }
        // Adding gap to the corner radius keeps the dotted corners concentric with the solid box.
        c.drawRoundRect(
            RectF(left - gap, top - gap, left + qrPx + gap, top + qrPx + gap),
            box + gap, box + gap, outer,
        )
        return bmp
    }

    /** Ancho que ocupa el recuadro del sello para una matriz de [mod] módulos a [escala]. */
    private fun marcoDe(mod: Int, escala: Int): Float {
        val qrU = (mod * escala).toFloat()
        // This must match the quiet zone formula in sello, or the fit loop sizes a different frame
        // than the one drawn.
        return qrU + 2 * (0.07f * qrU).coerceAtLeast(10f)
    }

    /** Línea horizontal punteada. */
    fun lineaPunteada(anchoPx: Int): Bitmap {
        val h = 18
        val bmp = Bitmap.createBitmap(anchoPx, h, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        c.drawColor(Color.WHITE)
        val p = Paint().apply {
            color = Color.BLACK; strokeWidth = 2f; isAntiAlias = false
            pathEffect = DashPathEffect(floatArrayOf(5f, 4f), 0f)
        }
        val y = h / 2f
        c.drawLine(0f, y, anchoPx.toFloat(), y, p)
        return bmp
    }

    /**
     * UTF-8 lets non-ASCII text be encoded.
     */
    private fun hints(margenModulos: Int): Map<EncodeHintType, Any> = mapOf(
        EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
        EncodeHintType.MARGIN to margenModulos,
        EncodeHintType.CHARACTER_SET to "UTF-8",
    )
}
