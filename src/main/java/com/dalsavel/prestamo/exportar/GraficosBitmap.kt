/*
 * Draws light-mode charts into fixed-size ARGB bitmaps and encodes them as PNG or JPEG bytes. Each
 * public chart method starts from lienzo, which returns the Bitmap, its Canvas and the plot
 * rectangle below the title. It falls back to sinDatos when there is nothing to plot. Values are
 * scaled against the series maximum in linea and apiladas, against the sum in dona, and against a
 * fixed 0–100 scale in puntajes. indices thins the x-axis labels and compacto shortens amounts. No
 * mutable state is shared: every call builds its own Bitmap and Paint objects.
 */
package com.dalsavel.prestamo.exportar

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import java.io.ByteArrayOutputStream
import java.util.Locale

/**
 * Gráficos en modo claro, pintados a mano sobre un [Bitmap].
 * Sin bibliotecas externas.
 *
 * Los valores se dibujan contra un eje Y común (0 = línea inferior,
 * máximo = línea superior).
 */
object GraficosBitmap {

    // Tamaño de todos los gráficos.
    const val ANCHO = 1000
    /**
     * All layout offsets below are absolute pixels chosen for this 1000×560 size.
     */
    const val ALTO = 560

    // Paleta suave, pensada para fondo claro.
    val AZUL = Color.parseColor("#3B5BDB")
    val VERDE = Color.parseColor("#16A34A")
    val NARANJA = Color.parseColor("#F59E0B")
    val ROJO = Color.parseColor("#DC2626")
    val MORADO = Color.parseColor("#8B5CF6")
    val CELESTE = Color.parseColor("#0EA5E9")
    val ROSA = Color.parseColor("#EC4899")
    val GRIS = Color.parseColor("#94A3B8")

    /**
     * Omits ROJO; dona picks colors from whatever list it receives by index modulo the list size,
     * so a short list repeats.
     */
    val PALETA = listOf(AZUL, VERDE, NARANJA, MORADO, CELESTE, ROSA, GRIS)

    /**
     * Private colors for the main text, the muted labels, and the grid and card border.
     */
    private val TINTA = Color.parseColor("#0F172A")
    private val SUAVE = Color.parseColor("#64748B")
    private val REJILLA = Color.parseColor("#E2E8F0")

    /* ---------- PNG / JPEG ---------- */

    fun png(b: Bitmap): ByteArray {
        val out = ByteArrayOutputStream()
        // PNG is lossless, so the quality value has no effect here.
        b.compress(Bitmap.CompressFormat.PNG, 100, out)
        return out.toByteArray()
    }

    fun jpg(b: Bitmap): ByteArray {
        val out = ByteArrayOutputStream()
        // JPEG quality 92; the missing alpha channel loses nothing because lienzo paints the whole
        // bitmap opaque white first.
        b.compress(Bitmap.CompressFormat.JPEG, 92, out)
        return out.toByteArray()
    }

    /* ---------- Texto ---------- */

    /** Importes cortos y legibles ("RD$ 13 k"). */
    private fun compacto(v: Double): String = when {
        // Locale.US fixes the dot decimal and comma grouping: 1,234,567 gives "RD$ 1.23 M", 13,200
        // gives "RD$ 13.2 k" and 9,876 gives "RD$ 9,876"; negatives fall to the last branch.
        v >= 1_000_000 -> "RD$ %.2f M".format(Locale.US, v / 1_000_000)
        v >= 10_000 -> "RD$ %.1f k".format(Locale.US, v / 1_000)
        else -> "RD$ %,.0f".format(Locale.US, v)
    }

    /**
     * Builds a new anti-aliased sans-serif Paint on every call, so callers can change it freely.
     */
    private fun texto(tam: Float, color: Int = TINTA, negrita: Boolean = false) =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color
            textSize = tam
            typeface = Typeface.create(Typeface.SANS_SERIF, if (negrita) Typeface.BOLD else Typeface.NORMAL)
        }

    /* ---------- Lienzo común ---------- */

    private fun lienzo(titulo: String, subtitulo: String?): Triple<Bitmap, Canvas, RectF> {
        val b = Bitmap.createBitmap(ANCHO, ALTO, Bitmap.Config.ARGB_8888)
        val c = Canvas(b)
        c.drawColor(Color.WHITE)

        // Borde redondeado para que la imagen se vea como una tarjeta.
        c.drawRoundRect(
            RectF(2f, 2f, ANCHO - 2f, ALTO - 2f), 28f, 28f,
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = REJILLA; style = Paint.Style.STROKE; strokeWidth = 3f
            }
        )

        c.drawText(titulo, 40f, 66f, texto(34f, negrita = true))
        if (subtitulo != null) c.drawText(subtitulo, 40f, 104f, texto(24f, SUAVE))

        // The plot area keeps a 40px margin on the left, right and bottom and starts below the
        // subtitle when there is one, else below the title; with a subtitle it spans 40..960 ×
        // 134..520.
        val top = if (subtitulo != null) 134f else 100f
        return Triple(b, c, RectF(40f, top, ANCHO - 40f, ALTO - 40f))
    }

    private fun sinDatos(c: Canvas, area: RectF) {
        val p = texto(28f, SUAVE)
        val msg = "Sin datos en este período"
        // Centered horizontally by measured width; y is the baseline, so the text sits just above
        // the exact center.
        c.drawText(msg, area.centerX() - p.measureText(msg) / 2, area.centerY(), p)
    }

    /** Índices de las etiquetas a mostrar, para que no se amontonen. */
    private fun indices(n: Int): Set<Int> {
        // Up to 7 points all get labels. Beyond that, seven evenly spread indices are truncated to
        // Int, and the last index is added explicitly in case rounding misses it. The Set drops
        // duplicates. For n = 20, paso ≈ 3.17 gives 0, 3, 6, 9, 12, 15 and 19.
        if (n <= 7) return (0 until n).toSet()
        val paso = (n - 1) / 6.0
        return (0..6).map { (it * paso).toInt() }.toSet() + (n - 1)
    }

    /* ---------- Línea / área (serie única) ---------- */

    fun linea(
        titulo: String,
        subtitulo: String?,
        datos: List<Pair<String, Double>>,
        color: Int = AZUL
    ): Bitmap {
        val (b, c, area) = lienzo(titulo, subtitulo)
        val maximo = (datos.maxOfOrNull { it.second } ?: 0.0)
        // A zero or negative maximum would make py divide by zero or invert the scale, so such
        // data shows the empty message.
        if (datos.isEmpty() || maximo <= 0) { sinDatos(c, area); return b }

        // Leaves 40px at the bottom for the x labels and 30px at the top for the maximum label.
        val yBase = area.bottom - 40f
        val yTope = area.top + 30f
        val alto = yBase - yTope

        // Maps 0 to yBase and maximo to yTope. With the area at 134..520, yBase is 480, yTope is
        // 164 and alto is 316, so half the maximum lands at y = 322.
        fun py(v: Double) = yBase - (v / maximo).toFloat() * alto

        // Rejilla horizontal punteada.
        val gris = Paint().apply { this.color = REJILLA; strokeWidth = 2f
            pathEffect = DashPathEffect(floatArrayOf(10f, 10f), 0f) }
        // Four dashed lines at 0, 1/3, 2/3 and the full height; only the maximum gets a number.
        for (i in 0..3) {
            val y = yTope + alto * i / 3f
            c.drawLine(area.left, y, area.right, y, gris)
        }
        c.drawText(compacto(maximo), area.left, area.top + 20f, texto(22f, SUAVE))

        // Curva suavizada (Bézier con los puntos de control en la x intermedia).
        val linea = Path()
        datos.forEachIndexed { i, p ->
            val v = p.second
            if (i == 0) linea.moveTo(area.xPara(datos, i), py(v))
            else {
                // Both control points share the midpoint x and repeat the endpoint heights. Each
                // segment therefore stays between its two values and never rises above the maximum
                // or dips below the baseline.
                val ax = (area.xPara(datos, i - 1) + area.xPara(datos, i)) / 2
                linea.cubicTo(ax, py(datos[i - 1].second), ax, py(v),
                    area.xPara(datos, i), py(v))
            }
        }

        // Relleno suave bajo la curva.
        val relleno = Path(linea).apply {
            // Closes the copied curve down to the baseline at the last x and back at the first x,
            // forming the fill region.
            lineTo(area.xPara(datos, datos.size - 1), yBase)
            lineTo(area.xPara(datos, 0), yBase)
            close()
        }
        c.drawPath(relleno, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // Keeps the RGB of color and swaps its alpha: 0x59 at the top fades to 0x05 at the
            // baseline.
            shader = LinearGradient(0f, yTope, 0f, yBase,
                (color and 0x00FFFFFF) or 0x59000000, (color and 0x00FFFFFF) or 0x05000000,
                Shader.TileMode.CLAMP)
        })
        c.drawPath(linea, Paint(Paint.ANTI_ALIAS_FLAG).apply {
            this.color = color; style = Paint.Style.STROKE; strokeWidth = 6f
            strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND
        })

        // Etiquetas del eje X.
        val etq = texto(22f, SUAVE)
        val marcar = indices(datos.size)
        datos.forEachIndexed { i, p ->
            if (i !in marcar) return@forEachIndexed
            val w = etq.measureText(p.first)
            // Centers the label on its point but clamps it so the first and last labels do not
            // spill past the area edges.
            val x = (area.xPara(datos, i) - w / 2).coerceIn(area.left, area.right - w)
            c.drawText(p.first, x, area.bottom - 4f, etq)
        }
        return b
    }

    /**
     * Spreads the points evenly from edge to edge; with 920px and 5 points the step is 230px. A
     * single point is centered.
     */
    private fun RectF.xPara(datos: List<Pair<String, Double>>, i: Int): Float =
        if (datos.size > 1) left + i * (width() / (datos.size - 1)) else centerX()

    /* ---------- Barras apiladas ---------- */

    fun apiladas(
        titulo: String,
        subtitulo: String?,
        datos: List<Triple<String, Double, Double>>,   // mes, capital, interés y recargos
        abajoColor: Int = MORADO,
        arribaColor: Int = VERDE
    ): Bitmap {
        val (b, c, area) = lienzo(titulo, subtitulo)
        val maximo = (datos.maxOfOrNull { it.second + it.third } ?: 0.0)
        if (datos.isEmpty() || maximo <= 0) { sinDatos(c, area); return b }

        // Reserves 70px below the bars for the month labels and the legend row.
        val yBase = area.bottom - 70f
        val yTope = area.top + 30f
        val caja = area.width() / datos.size
        // Each bar gets an equal slot, and its width is 62% of the slot, capped at 60px. For 12
        // months the slot is about 76.7px and the bar about 47.5px.
        val ancho = (caja * 0.62f).coerceAtMost(60f)

        // Tope del eje Y.
        c.drawText(compacto(maximo), area.left, area.top + 20f, texto(22f, SUAVE))

        val pArriba = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = arribaColor }
        val pAbajo = Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = abajoColor }
        val etq = texto(22f, SUAVE)
        val marcar = indices(datos.size)

        datos.forEachIndexed { i, fila ->
            val (mes, capital, arriba) = fila
            val cx = area.left + i * caja + caja / 2f
            val total = yBase - yTope
            // Both heights use the same maximo, so the tallest stack reaches yTope and capital is
            // a proportional part of it.
            val altoTotal = ((capital + arriba) / maximo).toFloat() * total
            val altoCapital = (capital / maximo).toFloat() * total

            val radio = ancho / 2f
            if (altoTotal > 0f) {
                // The full stack is drawn first in the top color; the capital bar drawn over it
                // from the base leaves that color visible only above capital.
                c.drawRoundRect(RectF(cx - radio, yBase - altoTotal, cx + radio, yBase), 10f, 10f, pArriba)
            }
            if (altoCapital > 0f) {
                val yCapital = yBase - altoCapital
                // Abajo redondeado (capital).
                c.drawRoundRect(RectF(cx - radio, yCapital, cx + radio, yBase), 10f, 10f, pAbajo)
                // La unión con el tramo de arriba (interés) queda recta: se tapa el redondeo.
                if (altoTotal - altoCapital > 10f) {
                    c.drawRect(RectF(cx - radio, yCapital, cx + radio,
                        minOf(10f, altoCapital) + yCapital), pAbajo)
                }
            }
            if (i in marcar) {
                c.drawText(mes, cx - etq.measureText(mes) / 2, yBase + 30f, etq)
            }
        }

        // Leyenda.
        var lx = area.left
        listOf("Capital" to abajoColor, "Interés y recargos" to arribaColor).forEach { (nombre, col) ->
            c.drawRoundRect(RectF(lx, area.bottom - 24f, lx + 22f, area.bottom - 2f), 5f, 5f,
                Paint(Paint.ANTI_ALIAS_FLAG).apply { color = col })
            c.drawText(nombre, lx + 32f, area.bottom - 4f, etq)
            // Moves the next legend entry past this label's width plus the swatch and spacing.
            lx += etq.measureText(nombre) + 60f
        }
        return b
    }

    /* ---------- Dona ---------- */

    fun dona(
        titulo: String,
        subtitulo: String?,
        porciones: List<Pair<String, Double>>,  // nombre, valor
        colores: List<Int>,
        centroTitulo: String,
        centroValor: String
    ): Bitmap {
        val (b, c, area) = lienzo(titulo, subtitulo)
        val total = porciones.sumOf { it.second }
        if (porciones.isEmpty() || total <= 0) { sinDatos(c, area); return b }

        // La dona ocupa el lado izquierdo; la leyenda el derecho.
        val tamano = minOf(area.height(), 330f)
        val grosor = 56f
        val caja = RectF(area.left + grosor / 2, area.top + (area.height() - tamano) / 2 + grosor / 2,
            area.left + tamano - grosor / 2, area.top + (area.height() + tamano) / 2 - grosor / 2)

        val arco = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeWidth = grosor
        }
        // Separación entre porciones, salvo si hay una sola (un círculo cerrado).
        val huecos = porciones.count { it.second > 0 } > 1
        val separacion = if (huecos) 2.5f else 0f

        // −90° is the 12 o'clock position; arcs advance clockwise from there.
        var inicio = -90f
        porciones.forEachIndexed { i, p ->
            val barrido = (360.0 * (p.second / total)).toFloat()
            if (barrido > 0f) {
                arco.color = colores[i % colores.size]
                // Half the gap is taken from each end of the slice. Very small slices keep at
                // least 0.5° so they remain visible.
                c.drawArc(caja, inicio + separacion / 2, (barrido - separacion).coerceAtLeast(0.5f),
                    false, arco)
            }
            inicio += barrido
        }

        // Centro: título y valor.
        val chico = texto(22f, SUAVE)
        val grande = texto(32f, negrita = true)
        c.drawText(centroTitulo, caja.centerX() - chico.measureText(centroTitulo) / 2,
            caja.centerY() - 8f, chico)
        c.drawText(centroValor, caja.centerX() - grande.measureText(centroValor) / 2,
            caja.centerY() + 30f, grande)

        // Leyenda.
        val xTex = area.left + tamano + 50f
        // Each legend row is 64px tall, and the block is centered vertically on the area.
        var y = area.centerY() - (porciones.size * 64f) / 2 + 30f
        val n = texto(26f, negrita = true)
        porciones.forEachIndexed { i, p ->
            c.drawCircle(xTex + 10f, y - 9f, 10f,
                Paint(Paint.ANTI_ALIAS_FLAG).apply { color = colores[i % colores.size] })
            c.drawText(p.first.take(26), xTex + 34f, y, n)
            val monto = compacto(p.second)
            // Gives strings such as "37.5 %" for the slice's share of the total.
            val pct = "%.1f %%".format(Locale.US, p.second / total * 100)
            c.drawText("$monto · $pct", xTex + 34f, y + 28f, chico)
            y += 64f
        }
        return b
    }

    /* ---------- Puntajes ---------- */

    fun puntajes(
        titulo: String,
        datos: List<Pair<Int, Int>>,   // puntaje, color
        umbralBueno: Int
    ): Bitmap {
        val (b, c, area) = lienzo(titulo, "P1 es el primer préstamo · " +
                "línea verde: buen pagador · línea naranja: regular")
        if (datos.isEmpty()) { sinDatos(c, area); return b }

        val yBase = area.bottom - 40f
        val yTope = area.top + 10f
        val izquierda = area.left + 50f
        val alto = yBase - yTope
        // Scores are on a fixed 0–100 scale. With the area at 134..520, yBase is 480 and alto is
        // 336, so the 50 line sits at y = 312.
        fun py(p: Int) = yBase - p / 100f * alto

        // Líneas de referencia (umbral bueno y regular=50).
        listOf(umbralBueno to VERDE, 50 to NARANJA).forEach { (valor, color) ->
            val y = py(valor)
            c.drawLine(izquierda, y, area.right, y,
                Paint().apply { this.color = color; strokeWidth = 3f
                    pathEffect = DashPathEffect(floatArrayOf(12f, 10f), 0f) })
            // Threshold numbers go in the 50px left margin; the dashed lines start at izquierda to
            // leave room for them.
            c.drawText(valor.toString(), area.left, py(valor) + 8f,
                texto(22f, color, negrita = true))
        }

        val caja = (area.right - izquierda) / datos.size
        val ancho = (caja * 0.55f).coerceAtMost(80f)
        val etq = texto(22f, SUAVE)
        datos.forEachIndexed { i, (score, color) ->
            val cx = izquierda + i * caja + caja / 2f
            // Barra de fondo y barra real.
            val fondo = RectF(cx - ancho / 2, yTope, cx + ancho / 2, yBase)
            c.drawRoundRect(fondo, 12f, 12f,
                Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = (color and 0x00FFFFFF) or 0x1A000000 })
            val altoBarra = score / 100f * alto
            if (altoBarra > 0f) {
                c.drawRoundRect(RectF(cx - ancho / 2, yBase - altoBarra, cx + ancho / 2, yBase),
                    12f, 12f, Paint(Paint.ANTI_ALIAS_FLAG).apply { this.color = color })
            }
            c.drawText("P${i + 1}", cx - etq.measureText("P${i + 1}") / 2, area.bottom - 6f, etq)
            // Número encima de la barra.
            val ns = score.toString()
            val np = texto(22f, color, negrita = true)
            // The score sits 8px above its bar, but never higher than yTope + 22, so it stays
            // inside the plot even at 100.
            c.drawText(ns, cx - np.measureText(ns) / 2, (yBase - altoBarra - 8f).coerceAtLeast(yTope + 22f), np)
        }
        return b
    }
}
