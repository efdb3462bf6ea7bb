/*
 * Turns a ReporteCapital into a four-sheet Excel workbook and two chart images. The sheets are
 * Resumen, Movimientos, Cobradores and Descuadres, each built as a Hoja and written in one pass by
 * Xlsx.escribir into the app cache. `graficos` draws the two bitmaps with GraficosBitmap, and they
 * are used two ways: embedded as PNG in Resumen, or shared alone as JPEG by `compartirGraficos`
 * through a chooser. `generar` does its file work on the IO dispatcher, clears its folder before
 * writing, and records an audit entry only after the file is written. `textoPeriodo` supplies the
 * period text shown in every sheet title and in the audit message.
 */
package com.dalsavel.prestamo.exportar

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import com.dalsavel.prestamo.data.Auditor
import com.dalsavel.prestamo.data.BaseDatos
import com.dalsavel.prestamo.data.ModoCapital
import com.dalsavel.prestamo.data.ReporteCapital
import com.dalsavel.prestamo.data.TipoMov
import com.dalsavel.prestamo.domain.CalculadoraPrestamo
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Arma el Excel del reporte de capital con [Xlsx]. Cuatro hojas: Resumen
 * (los saldos por capital, el bloque del período y los dos gráficos),
 * Movimientos (la traza completa para poder cotejar cualquier cifra),
 * Cobradores y Descuadres.
 */
object ExportarCapital {

    /**
     * Date plus time, used only for the "generated on" stamp; `fDia` is the day-only format used
     * for every other date.
     */
    private val fCorta = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm", Locale("es", "DO"))
    private val fDia = DateTimeFormatter.ofPattern("dd/MM/yyyy", Locale("es", "DO"))

    private fun dinero(v: Double): String =
        "RD$ " + String.format(Locale.US, "%,.2f", v)

    /**
     * Shortens amounts for the donut centre: 1,250,000 gives "RD$ 1.25 M", 25,300 gives "RD$ 25.3
     * k", and 9,876.4 gives "RD$ 9,876"; negatives always fall to the last branch. Locale.US keeps
     * the dot as decimal mark.
     */
    private fun compacto(v: Double): String = "RD$ " + when {
        v >= 1_000_000 -> String.format(Locale.US, "%.2f M", v / 1_000_000)
        v >= 10_000 -> String.format(Locale.US, "%.1f k", v / 1_000)
        else -> String.format(Locale.US, "%,.0f", v)
    }

    /** El título del período que sale en el Excel. */
    fun textoPeriodo(r: ReporteCapital): String {
        val desde = r.desde
        // A null `desde` means the report has no start bound, so the text runs from the beginning
        // up to `hasta`.
        val inicio = if (desde == null) "Desde el inicio hasta el " else "Del ${desde.format(fDia)} al "
        return inicio + r.hasta.format(fDia)
    }

    /**
     * Las dos imágenes que van en el Excel (y se pueden compartir
     * solas): un dashboard de dónde está la plata y el cobro por mes.
     * Devuelve pares de nombre de archivo y gráfico.
     */
    fun graficos(r: ReporteCapital): List<Pair<String, Bitmap>> {
        // Amounts of zero or less are dropped, so the donut only gets slices with a positive
        // value.
        val porCajon = listOf(
            "Disponible" to r.disponible,
            "En la calle" to r.enLaCalle,
            "Ganancia por retirar" to r.gananciaPorRetirar
        ).filter { (_, v) -> v > 0 }
        val dashboard = GraficosBitmap.dona(
            "¿Dónde está el dinero?",
            "Hoy",
            porCajon,
            listOf(GraficosBitmap.VERDE, GraficosBitmap.AZUL, GraficosBitmap.NARANJA),
            "Total",
            compacto(r.valorTotal)
        )
        val porMes = GraficosBitmap.apiladas(
            "Lo que volvió cada mes",
            "Capital recuperado y ganancia",
            r.meses.map { Triple(it.etiqueta, it.capitalCobrado, it.ganancia) }
        )
        // The first name becomes a file-name suffix in `compartirGraficos`, and list order
        // matters: `hojaResumen` places index 0 at column anchor 0 and index 1 at anchor 4.
        return listOf("Donde_esta_el_dinero" to dashboard, "Cobrado_por_mes" to porMes)
    }

    /**
     * Guarda el Excel en `exportes/capital/`, audita la exportación y
     * lo devuelve para compartirlo.
     */
    suspend fun generar(context: Context, r: ReporteCapital): File = withContext(Dispatchers.IO) {
        // All sheets are built in memory before anything touches disk, and this order is the tab
        // order in the workbook.
        val hojas = listOf(hojaResumen(r), hojaMovimientos(r), hojaCobradores(r), hojaDescuadres(r))

        val carpeta = File(context.cacheDir, "exportes/capital").apply { mkdirs() }
        // Deletes earlier exports so the folder only holds the file about to be written;
        // `listFiles` returns null if the folder could not be created, which skips the cleanup.
        carpeta.listFiles()?.forEach { it.delete() }
        // The name comes from the string form of `r.hasta`, so two exports with the same end date
        // share one name.
        val archivo = File(carpeta, "Capital_${r.hasta}.xlsx")
        archivo.outputStream().use { Xlsx.escribir(hojas, it) }

        val app = context.applicationContext
        // The audit entry is written only after the file write succeeds, since an exception from
        // `escribir` would skip it.
        Auditor.registrar(BaseDatos.obtener(app), "EXPORTAR_CAPITAL",
            "Exportó el reporte de capital (${textoPeriodo(r)})")
        archivo
    }

    /** Comparte las dos imágenes del reporte sin Excel de por medio. */
    suspend fun compartirGraficos(context: Context, r: ReporteCapital) {
        // Folder cleanup, bitmap drawing and JPEG writing run on IO; the chooser is then started
        // from the caller's dispatcher.
        val archivos = withContext(Dispatchers.IO) {
            val carpeta = File(context.cacheDir, "exportes/capital_graficos").apply { mkdirs() }
            carpeta.listFiles()?.forEach { it.delete() }
            // Each chart is compressed with `GraficosBitmap.jpg` into its own folder, separate
            // from the Excel folder, so the two cleanups never delete each other's files.
            graficos(r).map { (nombre, bmp) ->
                File(carpeta, "Capital_$nombre.jpg").apply { writeBytes(GraficosBitmap.jpg(bmp)) }
            }
        }
        // `putParcelableArrayListExtra` needs an ArrayList, hence the copy of the mapped list.
        val uris = ArrayList(archivos.map { ExportarExcel.uriDe(context, it) })
        context.startActivity(Intent.createChooser(
            Intent(Intent.ACTION_SEND_MULTIPLE).apply {
                type = "image/jpeg"
                putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
                // Without this flag the receiving app could not open the URIs.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }, "Compartir gráficos"))
    }

    private fun hojaResumen(r: ReporteCapital): Hoja {
        val h = Hoja("Resumen", true)
        // Widths for columns 1 to 9, one per table column below.
        listOf(24.0, 12.0, 15.0, 15.0, 15.0, 15.0, 15.0, 15.0, 15.0)
            .forEachIndexed { i, w -> h.ancho(i + 1, w) }

        h.texto(1, 1, "Reporte de capital", Estilo.TITULO); h.alto(1, 30.0)
        // The title is merged across all 9 columns so it spans the whole table.
        h.combinar(1, 1, 1, 9)
        h.texto(2, 1, "${textoPeriodo(r)} · generado el ${LocalDateTime.now().format(fCorta)}",
            Estilo.PEQUENO)
        h.combinar(2, 1, 2, 9)

        // Row 3 stays blank between the subtitle and the table header.
        var f = 4
        listOf("Capital", "Modo", "Aportado", "Retirado", "En la calle",
            "Disponible", "Ganancia neta", "Por retirar", "Valor total")
            .forEachIndexed { i, t -> h.texto(f, i + 1, t, Estilo.ENCABEZADO) }
        h.alto(f, 30.0); f++

        for (s in r.saldos) {
            val inactivo = if (s.capital.activo) "" else " (inactivo)"
            h.texto(f, 1, s.capital.nombre + inactivo, Estilo.NEGRITA)
            h.texto(f, 2, ModoCapital.nombre(s.capital.modo), Estilo.CENTRO)
            h.numero(f, 3, s.aportado)
            h.numero(f, 4, s.retirado + s.gananciaRetirada) // lo que salió de caja (sumado)
            h.numero(f, 5, s.enLaCalle)
            h.numero(f, 6, s.disponible)
            h.numero(f, 7, s.gananciaNeta)
            h.numero(f, 8, s.gananciaPorRetirar)
            h.numero(f, 9, s.valorTotal, Estilo.DINERO_NEGRITA)
            f++
        }
        // Total.
        h.texto(f, 1, "Total", Estilo.NEGRITA)
        // The seven totals fill columns 3 to 9 and skip column 2, which holds Modo.
        listOf(r.aportado, r.retirado, r.enLaCalle, r.disponible, r.gananciaNeta,
            r.gananciaPorRetirar, r.valorTotal).forEachIndexed { i, v ->
            h.numero(f, i + 3, v, Estilo.DINERO_NEGRITA)
        }
        // Leaves one blank row before the period block.
        f += 2

        // Bloque del período: etiquetas en una fila y cifras en la siguiente.
        h.texto(f, 1, "En el período", Estilo.NEGRITA); f++
        val filas = listOf(
            "Prestado" to r.periodo("PRESTAMO"),
            "Capital que volvió" to r.periodo("COBRO_CAPITAL"),
            "Ganancia cobrada" to r.periodo("COBRO_GANANCIA"),
            "Gastos" to r.periodo("GASTO"),
            "Aportes" to r.periodo("APORTE"),
            "Retiros" to (r.periodo("RETIRO") + r.periodo("RETIRO_GANANCIA")),
            "Faltantes de caja" to r.totalFaltante,
            "Sobrantes de caja" to r.totalSobrante
        )
        // Eight labels go across row f in columns 1 to 8, and each value goes directly below it in
        // row f + 1.
        filas.forEachIndexed { i, (etiqueta, valor) ->
            h.texto(f, i + 1, etiqueta, Estilo.KPI_TITULO)
            h.numero(f + 1, i + 1, valor, Estilo.KPI_VALOR)
        }
        // Moves to the value row and makes it taller; the following `f += 2` leaves one blank row
        // before the charts.
        f++
        h.alto(f, 28.0)
        f += 2

        // La misma imagen que se puede compartir sola; aquí va embebida
        // para que con el Excel solo vaya completo.
        graficos(r).forEachIndexed { i, (_, png) ->
            h.imagen(GraficosBitmap.png(png), if (i == 0) 0 else 4, f, 500, 280)
        }
        return h
    }

    /**
     * One row per movement, with the available balance after each one, so any figure in Resumen
     * can be checked by hand.
     */
    private fun hojaMovimientos(r: ReporteCapital): Hoja {
        val h = Hoja("Movimientos")
        listOf(17.0, 20.0, 24.0, 26.0, 34.0, 16.0, 14.0, 14.0, 16.0)
            .forEachIndexed { i, w -> h.ancho(i + 1, w) }

        h.texto(1, 1, "Movimientos · ${textoPeriodo(r)}", Estilo.TITULO); h.alto(1, 28.0)

        // Row 2 stays blank under the title.
        var f = 3
        listOf("Fecha", "Capital", "Movimiento", "Cliente", "Nota", "Usuario",
            "Entra", "Sale", "Disponible después")
            .forEachIndexed { i, t -> h.texto(f, i + 1, t, Estilo.ENCABEZADO) }
        f++

        // Del más viejo al más nuevo.
        for (m in r.movimientos.asReversed()) {
            h.texto(f, 1, CalculadoraPrestamo.aLocalDate(m.fecha).format(fDia), Estilo.CENTRO)
            h.texto(f, 2, m.capital)
            val detalle = TipoMov.nombre(m.tipo) +
                    if (m.tipo == "CAMBIO_MODO") " a ${ModoCapital.nombre(m.nota ?: "")}" else ""
            h.texto(f, 3, detalle)
            h.texto(f, 4, m.cliente.orEmpty())
            // En el cambio de modo la nota ya va en la columna Movimiento.
            h.texto(f, 5, if (m.tipo == "CAMBIO_MODO") "" else m.nota.orEmpty())
            h.texto(f, 6, m.usuario.orEmpty())
            // The net effect on cash and profit together picks the column. For example, effects of
            // -500 and 0 show 500 under Sale, and a net of 0 leaves both columns blank.
            val efecto = m.efectoDisponible + m.efectoGanancia
            if (efecto > 0) h.numero(f, 7, efecto) else h.texto(f, 7, "")
            if (efecto < 0) h.numero(f, 8, -efecto) else h.texto(f, 8, "")
            h.numero(f, 9, m.disponibleDespues)
            f++
        }
        return h
    }

    private fun hojaDescuadres(r: ReporteCapital): Hoja {
        val h = Hoja("Descuadres")
        listOf(17.0, 26.0, 15.0, 15.0, 15.0, 14.0, 22.0)
            .forEachIndexed { i, w -> h.ancho(i + 1, w) }

        h.texto(1, 1, "Descuadres de caja · ${textoPeriodo(r)}", Estilo.TITULO)
        h.alto(1, 28.0)

        // Primero el resumen por cobrador.
        listOf("Cobrador", "Cierres", "Faltante", "Sobrante")
            .forEachIndexed { i, t -> h.texto(3, i + 2, t, Estilo.ENCABEZADO) }
        // The per-collector summary starts at row 4 in columns 2 to 5, leaving column 1 free for
        // the dates of the detail table below.
        var f = 4
        r.descuadresPorCobrador.forEach { dc ->
            h.texto(f, 2, dc.nombre)
            h.numero(f, 3, dc.cierres.toDouble(), Estilo.ENTERO)
            h.numero(f, 4, dc.faltante)
            h.numero(f, 5, dc.sobrante)
            f++
        }

        // One blank row separates the summary from the detail header.
        f++
        listOf("Fecha", "Cobrador", "Esperado", "Contado", "Diferencia", "Estado", "Aprobado por")
            .forEachIndexed { i, t -> h.texto(f, i + 1, t, Estilo.ENCABEZADO) }
        f++
        for (d in r.descuadres) {
            h.texto(f, 1, CalculadoraPrestamo.aLocalDate(d.fin).format(fDia), Estilo.CENTRO)
            h.texto(f, 2, d.cobrador)
            h.numero(f, 3, d.esperado)
            h.numero(f, 4, d.contado)
            h.numero(f, 5, d.diferencia)
            // Negative differences get ETIQUETA_ROJA. Zero and positive differences get ETIQUETA_VERDE.
            h.texto(f, 6, d.estado, if (d.diferencia < 0) Estilo.ETIQUETA_ROJA else Estilo.ETIQUETA_VERDE)
            h.texto(f, 7, d.aprobadoPor.orEmpty())
            f++
        }
        // With no discrepancies, the message goes in the row where the first entry would have
        // been.
        if (r.descuadres.isEmpty()) h.texto(f, 1, "Sin descuadres en este período.", Estilo.PEQUENO)
        return h
    }

    private fun hojaCobradores(r: ReporteCapital): Hoja {
        val h = Hoja("Cobradores")
        listOf(28.0, 10.0, 16.0, 16.0, 16.0).forEachIndexed { i, w -> h.ancho(i + 1, w) }

        h.texto(1, 1, "Ganancia por cobrador · ${textoPeriodo(r)}", Estilo.TITULO); h.alto(1, 28.0)

        var f = 3
        listOf("Cobrador", "Pagos", "Cobrado", "Capital", "Ganancia")
            .forEachIndexed { i, t -> h.texto(f, i + 1, t, Estilo.ENCABEZADO) }
        f++

        for (c in r.cobradores) {
            h.texto(f, 1, c.nombre)
            h.numero(f, 2, c.pagos.toDouble(), Estilo.ENTERO)
            h.numero(f, 3, c.cobrado)
            h.numero(f, 4, c.capital)
            h.numero(f, 5, c.ganancia)
            f++
        }
        // The totals are summed from the listed collectors instead of being read from the report.
        // `pagos` is an integer count converted to Double for the cell, and an empty list gives
        // zeros.
        h.texto(f, 1, "Total", Estilo.NEGRITA)
        h.numero(f, 2, r.cobradores.sumOf { it.pagos }.toDouble(), Estilo.ENTERO)
        h.numero(f, 3, r.cobradores.sumOf { it.cobrado }, Estilo.DINERO_NEGRITA)
        h.numero(f, 4, r.cobradores.sumOf { it.capital }, Estilo.DINERO_NEGRITA)
        h.numero(f, 5, r.cobradores.sumOf { it.ganancia }, Estilo.DINERO_NEGRITA)
        return h
    }
}
