/*
 * Draws the receipt as a bitmap and saves it as a JPEG in the app cache. crear takes the sections
 * from ReciboBuilder.lineas and makes two passes. The first pass turns each section into pairs of
 * a height and a drawing function. The second pass sums those heights to size a white canvas, then
 * runs each function at a running y offset. guardar empties the receipts folder before it writes,
 * so only the newest image stays there.
 */
package com.dalsavel.prestamo.impresion

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import com.dalsavel.prestamo.data.ConfigRecibo
import com.dalsavel.prestamo.data.DatosRecibo
import com.dalsavel.prestamo.exportar.GraficosBitmap
import java.io.File

/**
 * Convierte el recibo en una IMAGEN.
 *
 * Es exactamente el recibo del papel (mismas secciones, líneas y QR que
 * produce [ReciboBuilder.lineas]), dibujado en un papel blanco.
 */
object ReciboImagen {

    /** Resolución de dibujo: el doble del ancho del papel. */
    private const val ESCALA = 2
    /**
     * Blank border in pixels on every side; crear adds it twice to both the width and the height.
     */
    private const val MARGEN = 48

    fun crear(c: ConfigRecibo, d: DatosRecibo, logo: Bitmap?, firma: String?): Bitmap {
        val anchoPx = LogoTermico.anchoPx(c.anchoMm) * ESCALA
        val cols = EscPos.columnasPara(c.anchoMm)

        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.BLACK
            typeface = Typeface.MONOSPACE
        }
        // El tamaño de letra sale de medir una letra real: así las columnas
        // ocupan todo el ancho, como en el papel.
        paint.textSize = 40f
        // The width of a monospace string grows in step with text size. Measuring cols zeros at
        // size 40 gives W, so size 40·anchoPx/W makes cols characters span exactly anchoPx.
        paint.textSize = anchoPx * 40f / paint.measureText("0".repeat(cols))
        val pintaNegrita = Paint(paint).apply {
            typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
        }
        // Each text row is 1.35 times the text size tall, and its baseline sits 0.78 of the row
        // below the top.
        val altoLinea = paint.textSize * 1.35f

        // Primera pasada: medir el alto real de cada línea.
        val dibujos = mutableListOf<Pair<Float, (Canvas, Float) -> Unit>>() // alto, qué dibujar
        // conLogo follows whether a bitmap was passed, as in ReciboBuilder.bytes, so the Logo
        // section appears only when logo is non-null.
        for (linea in ReciboBuilder.lineas(c, d, conLogo = logo != null, firma = firma)) {
            when (linea) {
                is Linea.Centro -> EscPos.envolver(linea.texto, cols).forEach { parte ->
                    val ancho = (if (linea.negrita) pintaNegrita else paint).measureText(parte)
                    // Centred x is the margin plus half the leftover width, measured with the same
                    // bold or plain paint used to draw.
                    dibujos += altoLinea to { cv, y ->
                        cv.drawText(parte, MARGEN + (anchoPx - ancho) / 2f, y + altoLinea * 0.78f,
                            if (linea.negrita) pintaNegrita else paint)
                    }
                }
                is Linea.Izq -> EscPos.envolver(linea.texto, cols).forEach { parte ->
                    dibujos += altoLinea to { cv, y ->
                        cv.drawText(parte, MARGEN.toFloat(), y + altoLinea * 0.78f, paint)
                    }
                }
                is Linea.Dos -> EscPos.dos(linea.izq, linea.der, cols).forEach { parte ->
                    dibujos += altoLinea to { cv, y ->
                        cv.drawText(parte, MARGEN.toFloat(), y + altoLinea * 0.78f, paint)
                    }
                }
                Linea.Separador -> {
                    // The separator takes a fixed 28 px row, with the dashed line drawn across its
                    // middle.
                    val alto = 28f
                    dibujos += alto to { cv, y ->
                        val lapiz = Paint().apply {
                            color = Color.BLACK; strokeWidth = 2.5f
                            pathEffect = DashPathEffect(floatArrayOf(10f, 8f), 0f)
                        }
                        cv.drawLine(MARGEN.toFloat(), y + alto / 2, MARGEN + anchoPx.toFloat(),
                            y + alto / 2, lapiz)
                    }
                }
                Linea.Logo -> if (logo != null) {
                    // The logo is prepared at paper width, as for the printer, then drawn into a
                    // Rect of twice the size. Its height is scaled by the same factor, so the
                    // proportions hold.
                    val prep = LogoTermico.preparar(logo, c, anchoPx / ESCALA)
                    val alto = prep.height * ESCALA.toFloat()
                    dibujos += alto to { cv, y ->
                        cv.drawBitmap(prep, null, Rect(MARGEN, y.toInt(), MARGEN + anchoPx,
                            (y + alto).toInt()), null)
                    }
                }
                is Linea.Qr -> {
                    // The QR seal is built at paper width and doubled the same way as the logo.
                    val sello = QrBitmap.sello(linea.contenido, anchoPx / ESCALA)
                    val alto = sello.height * ESCALA.toFloat()
                    dibujos += alto to { cv, y ->
                        cv.drawBitmap(sello, null, Rect(MARGEN, y.toInt(), MARGEN + anchoPx,
                            (y + alto).toInt()), null)
                    }
                }
            }
        }

        // Heights are summed as Double and then truncated to Int.
        val alto = dibujos.sumOf { it.first.toDouble() }.toInt() + MARGEN * 2
        val salida = Bitmap.createBitmap(anchoPx + MARGEN * 2, alto, Bitmap.Config.ARGB_8888)
        val cv = Canvas(salida)
        cv.drawColor(Color.WHITE)
        // Sections are drawn top to bottom in list order; y moves down by each height after
        // drawing.
        var y = MARGEN.toFloat()
        for ((h, dibujar) in dibujos) {
            dibujar(cv, y)
            y += h
        }
        return salida
    }

    /**
     * Guarda la imagen en el caché de la app y devuelve el archivo.
     * La carpeta de recibos se vacía antes de guardar.
     */
    fun guardar(context: Context, bmp: Bitmap, numero: String): File {
        val dir = File(context.cacheDir, "exportes/recibos").apply { mkdirs() }
        // listFiles returns null if the folder can't be listed, and then nothing is deleted.
        dir.listFiles()?.forEach { it.delete() }
        // Every character other than a letter, digit or hyphen becomes an underscore, e.g. "R/001
        // A" gives "Recibo_R_001_A".
        val nombre = "Recibo_" + numero.replace(Regex("[^A-Za-z0-9-]"), "_")
        return File(dir, "$nombre.jpg").apply { writeBytes(GraficosBitmap.jpg(bmp)) }
    }
}
