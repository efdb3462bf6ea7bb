/*
 * Draws a loan quote as a 1080 px wide ARGB bitmap, section by section from top to bottom: a blue
 * header band with an optional logo, business name and phone, then a centred installment card, a
 * two-column grid of totals, an amortization table, and footer notes. A running `y` coordinate
 * carries each section's bottom edge into the next, so the sections must be drawn in this order.
 * The bitmap height is fixed before drawing, from the number of table rows that `filas` returns.
 * `guardar` then writes the finished bitmap as a JPG into a cache folder that it empties first.
 */
package com.dalsavel.prestamo.exportar

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface

import com.dalsavel.prestamo.domain.CalculadoraPrestamo
import com.dalsavel.prestamo.domain.Cotizacion

import java.io.File
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Cotización como imagen: banda con el negocio, cuota, datos del préstamo y amortización.
 */
object CotizacionImagen {

    private const val ANCHO = 1080
    private val AZUL = Color.parseColor("#1E40AF")
    private val AZUL_CLARO = Color.parseColor("#EFF6FF")
    private val TINTA = Color.parseColor("#0F172A")
    private val SUAVE = Color.parseColor("#64748B")
    private val LINEA = Color.parseColor("#E2E8F0")
    private val VERDE = Color.parseColor("#16A34A")

    private val fCorta = DateTimeFormatter.ofPattern("EEE d MMM yyyy", Locale("es", "DO"))

    private fun pintura(tam: Float, color: Int = TINTA, negrita: Boolean = false) = Paint(
        Paint.ANTI_ALIAS_FLAG,
    ).apply {
        this.color = color
        textSize = tam
        typeface =
            Typeface.create(Typeface.SANS_SERIF, if (negrita) Typeface.BOLD else Typeface.NORMAL)
    }

    /**
     * Filas a dibujar de la amortización. Con más de 14 cuotas se muestran las 10 primeras,
     * una fila de puntos suspensivos (null) y la última.
     */
    private fun filas(c: Cotizacion): List<Int?> {
        // Entries are indexes into `c.tabla`. For example, 30 installments give 0..9, a null
        // marker and 29, which is 12 rows; 14 or fewer installments are listed in full.
        val n = c.tabla.size
        if (n <= 14) return (0 until n).toList()
        val idx = (0 until 10).toList()
        return idx + null + (n - 1)
    }

    /** @param logoRuta ruta de la foto del negocio (o null). */
    fun crear(c: Cotizacion, negocio: String, telefono: String, logoRuta: String?): Bitmap {
        val filasTabla = filas(c)
        // A fixed 960 px covers the header, card, data grid and footer, plus 54 px per table row.
        // For example, 12 rows give 960 + 648 = 1608. The table loop advances `y` by the same 54
        // px, so these two values must change together.
        val alto = 960 + filasTabla.size * 54
        val bmp = Bitmap.createBitmap(ANCHO, alto, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bmp)
        canvas.drawColor(Color.WHITE)
        val px = Paint()
        var y = 0f
        val margen = 60f

        // --- Banda azul con el negocio ---
        px.color = AZUL
        canvas.drawRect(0f, 0f, ANCHO.toFloat(), 200f, px)
        var x = margen
        if (logoRuta != null) {
            // Any exception from decoding is swallowed, and `decodeFile` yields null for an
            // unreadable file. In either case the logo is skipped and the text starts at the left
            // margin.
            runCatching { BitmapFactory.decodeFile(logoRuta) }.getOrNull()?.let { foto ->
                val h = 130f
                // The photo is scaled to fit the 130 px square while keeping its aspect ratio. For
                // example, a 400×200 photo gets s = 0.325 and becomes 130×65, centred in the box
                // and inset 6 px per side.
                val s = minOf(h / foto.width, h / foto.height)
                val w = foto.width * s
                val alt = foto.height * s
                val caja = RectF(x, 35f, x + h, 35f + h)
                // Fondo blanco redondeado detrás del logo.
                val fondo = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
                canvas.drawRoundRect(caja, 24f, 24f, fondo)
                canvas.drawBitmap(
                    foto,
                    null,
                    RectF(
                        caja.centerX() - w / 2 + 6,
                        caja.centerY() - alt / 2 + 6,
                        caja.centerX() + w / 2 - 6,
                        caja.centerY() + alt / 2 - 6,
                    ),
                    Paint(Paint.FILTER_BITMAP_FLAG),
                )
                // Moves the title's start past the logo box plus a 30 px gap, so the text does not
                // overlap it.
                x += h + 30f
            }
        }
        // A blank business name falls back to the generic title, and any name is cut to 32
        // characters.
        val tit = negocio.ifBlank { "Cotización de préstamo" }.take(32)
        canvas.drawText(tit, x, 100f, pintura(46f, Color.WHITE, negrita = true))
        val sub = buildString {
            if (telefono.isNotBlank()) append("Tel. ${telefono.trim()} · ")
            append("Cotización de préstamo")
        }
        canvas.drawText(sub, x, 150f, pintura(30f, Color.parseColor("#DBEAFE")))
        y = 240f

        // --- Tarjeta de la cuota ---
        val cajaCuota = RectF(margen, y, ANCHO - margen, y + 200f)
        val fondoCuota = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = AZUL_CLARO }
        canvas.drawRoundRect(cajaCuota, 36f, 36f, fondoCuota)
        // `yy` holds the text baselines inside the card, measured from its top edge. Each line is
        // centred by subtracting half its measured width from the card's centre.
        var yy = y + 65f
        val pCal = pintura(32f, SUAVE)
        val calen = "${c.cuotas} cuotas ${c.textoFrecuencia()} de"
        canvas.drawText(calen, cajaCuota.centerX() - pCal.measureText(calen) / 2, yy, pCal)
        yy += 95f
        val pMonto = pintura(84f, AZUL, negrita = true)
        val monto = Cotizacion.dinero(c.cuotaNormal)
        canvas.drawText(monto, cajaCuota.centerX() - pMonto.measureText(monto) / 2, yy, pMonto)
        yy += 32f
        // The note about the last installment appears only when the final amount differs from the
        // regular one.
        if (c.cuotaFinal != c.cuotaNormal) {
            val pNota = pintura(24f, SUAVE)
            val nota = "la última de ${Cotizacion.dinero(c.cuotaFinal)}"
            canvas.drawText(nota, cajaCuota.centerX() - pNota.measureText(nota) / 2, yy, pNota)
        }
        y = cajaCuota.bottom + 60f

        // --- Datos en dos columnas ---
        val dato = listOf(
            "Monto" to Cotizacion.dinero(c.monto),
            "Interés (${Cotizacion.porcentaje(c.tasa)})" to
                Cotizacion.dinero(c.resumen.totalInteres),
            "Total a pagar" to Cotizacion.dinero(c.resumen.totalAPagar),
            "Última cuota" to (c.ultima?.format(fCorta) ?: "—"),
        )
        val colX = listOf(margen, 560f)
        var row = 0
        // Even indexes go in the left column at the margin and odd indexes at x = 560. `row`
        // increases after each odd index, so four items end with row = 2 and `y` advances by 2 ×
        // 110 + 40 = 260.
        dato.forEachIndexed { i, (titulo, valor) ->
            val cx = colX[i % 2]
            val cy = y + row * 110f
            canvas.drawText(titulo, cx, cy, pintura(28f, SUAVE))
            // The green colour is chosen by comparing the label text, so changing the "Total a
            // pagar" label also drops the highlight.
            val pVal = pintura(40f, if (titulo == "Total a pagar") VERDE else TINTA, negrita = true)
            canvas.drawText(valor, cx, cy + 50f, pVal)
            if (i % 2 == 1) row++
        }
        y += row * 110f + 40f

        // --- Amortización ---
        val anchoColNo = 140f
        val xNo = margen
        val xFecha = margen + anchoColNo
        val xCuota = ANCHO - margen
        val pEnc = pintura(26f, SUAVE, negrita = true)
        canvas.drawText("#", xNo, y, pEnc)
        canvas.drawText("Fecha", xFecha, y, pEnc)
        // Right-aligns the header by subtracting its measured width from the right margin; the
        // amounts below use the same method.
        canvas.drawText("Cuota", xCuota - pEnc.measureText("Cuota"), y, pEnc)
        y += 20f
        // Reuses the header band's `Paint`, recoloured and given a stroke width, for the separator
        // lines under the header and under each row.
        px.color = LINEA
        px.strokeWidth = 2f
        canvas.drawLine(margen, y, ANCHO - margen, y, px)
        val pFila = pintura(30f)
        for (idx in filasTabla) {
            y += 54f
            // A null index is the gap row, drawn as an ellipsis in the date column.
            if (idx == null) {
                canvas.drawText("…", xFecha, y - 12f, pintura(34f, SUAVE, negrita = true))
            } else {
                val cu = c.tabla[idx]
                canvas.drawText("${cu.numero}", xNo, y - 14f, pFila)
                canvas.drawText(
                    CalculadoraPrestamo.aLocalDate(cu.fechaVencimiento).format(fCorta),
                    xFecha,
                    y - 14f,
                    pFila,
                )
                // Each row's amount is recomputed as rounded capital plus interest for that
                // installment.
                val mon = Cotizacion.dinero(
                    CalculadoraPrestamo.redondear(cu.capital + cu.interes),
                )
                canvas.drawText(mon, xCuota - pFila.measureText(mon), y - 14f, pFila)
            }
            canvas.drawLine(margen, y, ANCHO - margen, y, px)
        }
        y += 70f

        val nota = buildString {
            // The Sunday notice appears only for a daily frequency that skips Sundays.
            if (c.saltarDomingos && c.frecuencia == "DIARIO") append("No se cobra los domingos · ")
            append("Cotización informativa, sujeta a aprobación")
        }
        canvas.drawText(nota, margen, y, pintura(26f, SUAVE))
        canvas.drawText(
            "Hecha el ${java.time.LocalDate.now().format(fCorta)}",
            margen,
            y + 40f,
            pintura(24f, SUAVE),
        )

        return bmp
    }

    /** Guarda el JPG y devuelve el archivo. */
    fun guardar(context: Context, bmp: Bitmap): File {
        val carpeta = File(context.cacheDir, "exportes/cotizacion").apply { mkdirs() }
        // Deletes every earlier file in the folder, so only the newest export remains. If
        // `listFiles` returns null, nothing is deleted.
        carpeta.listFiles()?.forEach { it.delete() }
        // A millisecond timestamp makes each file name distinct.
        val archivo = File(carpeta, "Cotizacion_${System.currentTimeMillis()}.jpg")
        archivo.writeBytes(GraficosBitmap.jpg(bmp))
        return archivo
    }
}
