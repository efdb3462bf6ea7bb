/*
 * Builds a multi-sheet .xlsx report of every borrower's credit history and of a period's payments,
 * and shares that file or the period's charts through an Android chooser. generar reads borrowers,
 * zones and payments from BaseDatos through consulta and turns each borrower into a CreditoCliente
 * with CreditoRepositorio. It then fills Hoja objects in a fixed order: Resumen, Clientes, Pagos,
 * then one sheet per client built by hojaCliente. Sheet names are chosen first and kept in hojaDe,
 * because the Clientes cards link to the per-client sheets by those names. Xlsx writes the sheets
 * into the cache exportes folder, replacing the files that were there, and Auditor records the
 * export. graficos renders the four chart bitmaps used by both the Resumen sheet and
 * compartirGraficos, and uriDe wraps any generated file for FileProvider before compartir sends
 * it.
 */
package com.dalsavel.prestamo.exportar

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.net.Uri

import androidx.core.content.FileProvider
import androidx.sqlite.db.SimpleSQLiteQuery

import com.dalsavel.prestamo.data.Auditor
import com.dalsavel.prestamo.data.BaseDatos
import com.dalsavel.prestamo.data.CreditoCliente
import com.dalsavel.prestamo.data.CreditoRepositorio
import com.dalsavel.prestamo.data.Rendimiento
import com.dalsavel.prestamo.data.TipoCuota
import com.dalsavel.prestamo.domain.CalculadoraPrestamo

import java.io.File
import java.io.FileOutputStream
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Exporta las historias de todos los clientes y los pagos del período a un .xlsx,
 * con miniaturas de los gráficos adentro.
 *
 * Pestañas: Resumen (con los 4 gráficos), Clientes (tarjetas codificadas por color),
 * Pagos (el libro mayor del período) y una pestaña por cliente.
 * En la lista de clientes cada nombre es un vínculo a su hoja.
 */
object ExportarExcel {

    /**
     * Office Open XML workbook type, used as the default mime for compartir.
     */
    const val MIME_XLSX = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"

    // Índices de estilo de celda
    private const val TITULO = Estilo.TITULO
    /**
     * These are local aliases for Estilo indices, and several point to a differently named entry
     * (SUBTITULO is Estilo.PEQUENO, NUMERO is Estilo.DINERO_NEGRITA), so check the Estilo name
     * before changing a look.
     */
    private const val SUBTITULO = Estilo.PEQUENO
    private const val ENCABEZADO = Estilo.ENCABEZADO
    private const val ETIQUETA = Estilo.NEGRITA
    private const val CENTRO = Estilo.CENTRO
    private const val NUMERO = Estilo.DINERO_NEGRITA
    private const val ENTERO = Estilo.ENTERO
    private const val RESUMEN_LABEL = Estilo.KPI_TITULO
    private const val RESUMEN_MONTO = Estilo.KPI_VALOR
    private const val LINK = Estilo.ENLACE
    private const val TARJETA_VERDE = Estilo.TARJETA_VERDE
    private const val TARJETA_NARANJA = Estilo.TARJETA_NARANJA
    private const val TARJETA_ROJA = Estilo.TARJETA_ROJA
    private const val ETIQUETA_VERDE = Estilo.ETIQUETA_VERDE
    private const val ETIQUETA_NARANJA = Estilo.ETIQUETA_NARANJA
    private const val ETIQUETA_ROJA = Estilo.ETIQUETA_ROJA
    private const val ETIQUETA_PENDIENTE = Estilo.ETIQUETA_GRIS

    /**
     * These formatters use the Spanish (Dominican Republic) locale. fCorta is for day/month/year
     * cells, fLarga is for titles with abbreviated month names, and fMes only labels a loan's
     * start and end months.
     */
    internal val fCorta = DateTimeFormatter.ofPattern("dd/MM/yyyy", Locale("es", "DO"))
    internal val fLarga = DateTimeFormatter.ofPattern("d MMM yyyy", Locale("es", "DO"))
    private val fMes = DateTimeFormatter.ofPattern("MMM yyyy", Locale("es", "DO"))

    /**
     * Money text always uses Locale.US grouping and a decimal point, whatever the device locale,
     * so 1234.5 gives "RD$ 1,234.50".
     */
    private fun dinero(v: Double) = "RD$ " + String.format(Locale.US, "%,.2f", v)

    /**
     * Any stored state other than the three listed, including ACTIVO or an unknown value, is shown
     * as "Activo".
     */
    private fun estadoPrestamo(e: String) = when (e) {
        "PAGADO" -> "Saldado"; "RENOVADO" -> "Renovado"; "ATRASADO" -> "Atrasado"
        else -> "Activo"
    }

    /**
     * Only the exact strings "Buen pagador" and "Regular" get green or orange, and every other
     * level falls through to red. The next three functions follow the same rule, so card, tag,
     * text colour and chart colour stay consistent.
     */
    internal fun estiloTarjeta(nivel: String) = when (nivel) {
        "Buen pagador" -> TARJETA_VERDE; "Regular" -> TARJETA_NARANJA; else -> TARJETA_ROJA
    }

    internal fun estiloEtiqueta(nivel: String) = when (nivel) {
        "Buen pagador" -> ETIQUETA_VERDE; "Regular" -> ETIQUETA_NARANJA; else -> ETIQUETA_ROJA
    }

    /**
     * Returns an ARGB hex string rather than a style index, because it colours a Trozo run inside
     * rich-text cells.
     */
    internal fun colorTexto(nivel: String) = when (nivel) {
        "Buen pagador" -> "FF15803D"; "Regular" -> "FFB45309"; else -> "FFB91C1C"
    }

    private fun colorBitmap(nivel: String) = when (nivel) {
        "Buen pagador" -> GraficosBitmap.VERDE
        "Regular" -> GraficosBitmap.NARANJA
        else -> GraficosBitmap.ROJO
    }

    /** Los cuatro gráficos del rendimiento, para el Excel y para compartir. */
    fun graficos(r: Rendimiento): List<Pair<String, Bitmap>> {
        // Picks the wording of the chart subtitles from r.porDia. The series in r.serie already
        // comes bucketed by day or by month.
        val periodo = if (r.porDia) "por día" else "por mes"
        // The first element of each pair becomes the JPG file name in compartirGraficos, so it has
        // no spaces. The list order matters, because generar places the charts by index.
        return listOf(
            "Cobros" to GraficosBitmap.linea(
                "Cobros $periodo", "Total ${dinero(r.cobrado)}",
                r.serie.map { it.etiqueta to it.cobrado },
            ),
            "Capital_e_interes" to GraficosBitmap.apiladas(
                "Capital recuperado e interés", "Lo que vuelve y lo que se gana, $periodo",
                r.serie.map { Triple(it.etiqueta, it.capital, it.interes) },
            ),
            "Cartera" to GraficosBitmap.dona(
                "Cartera por estado", "Hoy",
                r.carteraEstado.map { it.nombre to it.valor },
                r.carteraEstado.map {
                    // Slice colours are chosen by matching the slice name, so they follow
                    // carteraEstado's order. Any name other than the two listed is drawn red.
                    when (it.nombre) {
                        "Al día" -> GraficosBitmap.VERDE
                        "Atrasada 1–30 días" -> GraficosBitmap.NARANJA
                        else -> GraficosBitmap.ROJO
                    }
                },
                "Cartera", compactoTexto(r.cartera),
            ),
            "Cobradores" to GraficosBitmap.dona(
                "Cobrado por cobrador", null,
                r.porCobrador.map { it.nombre to it.valor },
                GraficosBitmap.PALETA, "Cobrado", compactoTexto(r.cobrado),
            ),
        )
    }

    /**
     * This is the short label for the centre of the donut charts. For example, 1,500,000 gives
     * "RD$ 1.50 M", 25,000 gives "RD$ 25.0 k" and 9,999 gives "RD$ 9,999". Negative values take
     * the last branch.
     */
    private fun compactoTexto(v: Double): String = when {
        v >= 1_000_000 -> "RD$ " + String.format(Locale.US, "%.2f M", v / 1_000_000)
        v >= 10_000 -> "RD$ " + String.format(Locale.US, "%.1f k", v / 1_000)
        else -> "RD$ " + String.format(Locale.US, "%,.0f", v)
    }

    /** Genera el archivo en caché/exportes y lo devuelve. */
    suspend fun generar(context: Context, r: Rendimiento): File = withContext(Dispatchers.IO) {
        // Sheets are written in the order they are appended, so this list's order is the tab order
        // of the workbook. Everything in this block runs on Dispatchers.IO, including the queries
        // and the file write.
        val hojas = mutableListOf<Hoja>()
        val datos = BaseDatos.obtener(context.applicationContext)

        // Datos base.
        val ids = consulta(
            datos,
            "SELECT DISTINCT pe.id FROM personas pe " +
                "INNER JOIN prestamos pr ON pr.deudorId = pe.id " +
                "ORDER BY pe.nombres, pe.apellidos",
        ) { it.getLong(0) }
        // Maps zone id to zone name, so each client's zone can be looked up by id in the Clientes
        // sheet.
        val zonas = consulta(datos, "SELECT id, nombre FROM zonas") { it.getLong(0) to it.getString(1) }
            .toMap()
        // Ids for which calcular returns null are dropped, so those people get neither a Clientes
        // row nor a sheet. The remaining clients keep the name order of the query.
        val clientes = ids.mapNotNull { CreditoRepositorio.calcular(datos, it) }

        // Nombres de hojas: "N. Nombre Apellido" (la numeración sale sola, en el orden de la
        // lista), y la misma traducción sirve para los enlaces.
        val usados = mutableSetOf("Resumen", "Clientes", "Pagos")
        // For example, the third client "Ana Pérez" becomes "3. Ana Pérez" passed through
        // nombreHoja. Resumen, Clientes and Pagos are preloaded into usados, so no client sheet
        // can take those names.
        val hojaDe = clientes.mapIndexed { i, c ->
            val base = "${i + 1}. ${c.persona.nombres} ${c.persona.apellidos}"
            var nombre = nombreHoja(base)
            // On a clash the first retry uses the suffix (2), and the also block raises n after
            // each attempt, so later retries use (3), (4) and so on. The "N. Nombres" prefix is
            // cut to 27 characters before the suffix is added.
            var n = 2
            // Si el nombre ya está tomado, se acorta y se le agrega (2), (3)… hasta que quede libre.
            while (nombre in usados) nombre = nombreHoja("${"${i + 1}. ${c.persona.nombres}".take(27)} ($n)").also { n++ }
            usados.add(nombre)
            // The map is keyed by persona id, and every client looped over below comes from this
            // same list, so getValue always finds a name.
            c.persona.id to nombre
        }.toMap()

        // ---------------------------------------------------------------- Resumen
        hojas += Hoja("Resumen", true).apply {
            // Eight equal columns match the eight KPIs laid out below and the eight-column merges
            // of the title rows.
            for (col in 1..8) ancho(col, 18.0)
            texto(1, 1, "Informe de préstamos", TITULO)
            alto(1, 30.0)
            combinar(1, 1, 1, 8)
            texto(
                2, 1,
                "Período: ${r.desde.format(fLarga)} – ${r.hasta.format(fLarga)} · generado el " +
                    LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm")),
                SUBTITULO,
            )
            combinar(2, 1, 2, 8)

            // Each KPI takes one column, with the label in row 4 and the amount in row 5; index i
            // gives column i + 1.
            listOf(
                "Cobrado" to r.cobrado,
                "Ganancia" to r.ganancia,
                "Interés ganado" to r.interesGanado,
                "Capital prestado" to r.capitalPrestado,
                "Capital recuperado" to r.capitalRecuperado,
                "Cartera activa" to r.cartera,
                "Mora" to r.mora,
                "Descuentos" to r.descuentos,
            ).forEachIndexed { i, (label, monto) ->
                texto(4, i + 1, label, RESUMEN_LABEL)
                numero(5, i + 1, monto, RESUMEN_MONTO)
            }
            // Gives the KPI amount row extra height.
            alto(5, 28.0)

            // The percentages use Locale.US, so the separator is a point; for example, 87.46 shows
            // as "87.5 %".
            texto(
                6, 1,
                "Rendimiento: ${"%.1f".format(Locale.US, r.rendimiento)} % · " +
                    "Mora: ${"%.1f".format(Locale.US, r.moraPct)} % de la cartera · " +
                    "Puntualidad: ${"%.1f".format(Locale.US, r.puntualidad)} % " +
                    "(${r.pagosATiempo} de ${r.pagos} pagos a tiempo)",
                SUBTITULO,
            )
            combinar(6, 1, 6, 8)

            // Cuatro gráficos en una grilla 2×2: dos a la izquierda y dos a la derecha.
            val posiciones = listOf(
                0 to 7, 4 to 7,
                0 to 23, 4 to 23,
            )
            // graficos returns four charts, matching the four entries in posiciones. Each pair is
            // passed in order to imagen at 500 by 280: the first element alternates between 0 and
            // 4, and the second between 7 and 23.
            graficos(r).forEachIndexed { i, (_, bmp) ->
                val (f, c) = posiciones[i]
                imagen(GraficosBitmap.png(bmp), f, c, 500, 280)
            }
        }

        // ---------------------------------------------------------------- Clientes
        hojas += Hoja("Clientes").apply {
            // Ten widths match the ten header columns below; index i sets column i + 1.
            listOf(34.0, 16.0, 14.0, 14.0, 10.0, 14.0, 12.0, 16.0, 16.0, 12.0)
                .forEachIndexed { i, w -> ancho(i + 1, w) }
            texto(1, 1, "Clientes", TITULO)
            alto(1, 28.0)
            texto(
                2, 1,
                "Verde: buen pagador · Naranja: regular · Rojo: con atrasos. " +
                    "Toca el nombre para ver su historial.",
                SUBTITULO,
            )
            combinar(2, 1, 2, 10)
            listOf(
                "Cliente", "Cédula", "Teléfono", "Zona", "Puntaje", "Nivel",
                "Préstamos activos", "Debe", "Pagado total", "Días de atraso",
            ).forEachIndexed { i, t -> texto(3, i + 1, t, ENCABEZADO) }
            alto(3, 30.0)

            // Client rows start at 4, directly under the header row 3.
            var fila = 4
            for (c in clientes) {
                // Una fila por cliente; la tarjeta con el nombre lleva el vínculo a su hoja.
                val inicio = fila
                // The name cell holds rich text: the bold name in the level colour, then a small
                // grey second line after a newline. enlace then points this cell to the sheet name
                // stored in hojaDe.
                celda(
                    fila, 1,
                    Celda(
                        estilo = estiloTarjeta(c.nivel),
                        trozos = listOf(
                            Trozo("${c.persona.nombres} ${c.persona.apellidos}", true, 12, colorTexto(c.nivel)),
                            Trozo("\nClic aquí para ver historial", false, 8, "FF64748B"),
                        ),
                    ),
                )
                enlace(inicio, 1, hojaDe.getValue(c.persona.id))
                alto(inicio, 34.0)

                texto(inicio, 2, c.persona.cedula)
                texto(inicio, 3, c.persona.telefono ?: "")
                // The zone cell stays empty when the client has no zonaId or when the id is not in
                // zonas.
                texto(inicio, 4, c.persona.zonaId?.let { zonas[it] } ?: "")
                numero(inicio, 5, c.puntaje.valor.toDouble(), ENTERO)
                texto(inicio, 6, c.nivel, estiloEtiqueta(c.nivel))
                // Counts loans in ACTIVO or ATRASADO only, so PAGADO and RENOVADO loans are not
                // counted.
                numero(
                    inicio, 7,
                    c.prestamos.count { it.prestamo.estado in listOf("ACTIVO", "ATRASADO") }.toDouble(),
                    ENTERO,
                )
                numero(inicio, 8, c.prestamos.sumOf { it.pendiente })
                numero(inicio, 9, c.historial.totalPagado)
                // Takes the largest diasAtraso among ATRASADA instalments across all the client's
                // loans, and writes 0 when none is overdue. TARDE instalments are not considered.
                numero(
                    inicio, 10,
                    c.prestamos.flatMap { it.cuotas }
                        .filter { it.tipo == TipoCuota.ATRASADA }
                        .maxOfOrNull { it.diasAtraso }?.toDouble() ?: 0.0,
                    ENTERO,
                )

                // Each client uses exactly one row.
                fila = inicio + 1
            }
        }

        // ---------------------------------------------------------------- Pagos
        val filas = consulta(
            datos,
            "SELECT pg.fecha, pe.nombres || ' ' || pe.apellidos, pe.cedula, c.numero, pg.monto, pg.descuento, " +
                "COALESCE(u.nombre, ''), pg.numeroRecibo " +
                "FROM pagos pg " +
                "INNER JOIN cuotas c ON c.id = pg.cuotaId " +
                "INNER JOIN prestamos pr ON pr.id = pg.prestamoId " +
                "INNER JOIN personas pe ON pe.id = pr.deudorId " +
                "LEFT JOIN usuarios u ON u.id = pg.cobradorId " +
                "WHERE pg.fecha >= ? AND pg.fecha < ? ORDER BY pg.fecha",
            arrayOf<Any?>(
                CalculadoraPrestamo.aMillis(r.desde),
                CalculadoraPrestamo.aMillis(r.hasta.plusDays(1)),
            ),
        ) {
            // Each payment becomes a positional list whose order must match the SELECT and the
            // casts in the Pagos sheet. The upper date bound is the day after hasta with a strict
            // <, so the range takes in hasta's payments but none from the next day. The collector
            // is empty text when the LEFT JOIN finds no user, through COALESCE.
            listOf<Any?>(
                CalculadoraPrestamo.aLocalDate(it.getLong(0)).format(fCorta),
                it.getString(1), it.getString(2), it.getInt(3).toString(),
                it.getDouble(4), it.getDouble(5), it.getString(6), it.getString(7),
            )
        }
        hojas += Hoja("Pagos").apply {
            listOf(12.0, 30.0, 16.0, 10.0, 14.0, 12.0, 18.0, 20.0)
                .forEachIndexed { i, w -> ancho(i + 1, w) }
            texto(1, 1, "Pagos del ${r.desde.format(fLarga)} al ${r.hasta.format(fLarga)}", TITULO)
            alto(1, 28.0)
            listOf("Fecha", "Cliente", "Cédula", "Cuota", "Monto", "Descuento", "Cobrador", "Recibo")
                .forEachIndexed { i, t -> texto(3, i + 1, t, ENCABEZADO) }

            // Payment rows start at 4, under the header row 3.
            var fila = 4
            for (f in filas) {
                texto(fila, 1, f[0] as String, CENTRO)
                texto(fila, 2, f[1] as String)
                texto(fila, 3, f[2] as String)
                texto(fila, 4, f[3] as String, CENTRO)
                numero(fila, 5, f[4] as Double)
                numero(fila, 6, f[5] as Double)
                texto(fila, 7, f[6] as String)
                texto(fila, 8, f[7] as String)
                fila++
            }
            // The total row comes right after the last payment. With 5 payments, rows 4 to 8 are
            // used and the totals go to row 9; with none, they land on row 4.
            val total = filas.size + 4
            texto(total, 4, "Total", ETIQUETA)
            // The totals sum the same Double values that were written in the rows above.
            numero(total, 5, filas.sumOf { it[4] as Double }, NUMERO)
            numero(total, 6, filas.sumOf { it[5] as Double }, NUMERO)
        }

        // ---------------------------------------------------------------- Una pestaña por cliente
        for (c in clientes) {
            // Client sheets follow the Clientes order and reuse the names already in hojaDe, so
            // every link in Clientes reaches an existing sheet.
            hojas += hojaCliente(c, hojaDe.getValue(c.persona.id))
        }

        // Borra las exportaciones anteriores y escribe el archivo nuevo.
        val dir = File(context.cacheDir, "exportes").apply { mkdirs() }
        // Every earlier file in exportes is deleted first, so the cache keeps only the newest
        // export.
        dir.listFiles()?.forEach { it.delete() }
        // The file name is built from the toString of desde and hasta.
        val archivo = File(dir, "Prestamos_${r.desde}_a_${r.hasta}.xlsx")
        // use closes the stream even if Xlsx.escribir throws, and in that case the audit entry
        // below is never written.
        FileOutputStream(archivo).use { Xlsx.escribir(hojas, it) }

        // The audit entry records how many clients and payments went into the written file.
        Auditor.registrar(
            datos, "EXPORTAR_EXCEL",
            "Exportó a Excel ${clientes.size} clientes y ${filas.size} pagos " +
                "(${r.desde.format(fCorta)} – ${r.hasta.format(fCorta)})",
        )
        archivo
    }

    /** La hoja con la historia completa de un cliente. */
    internal fun hojaCliente(c: CreditoCliente, nombre: String): Hoja = Hoja(nombre, true).apply {
        // Seven columns: the card, the explanation and the loan rows are merged across up to all
        // seven.
        listOf(12.0, 14.0, 14.0, 14.0, 14.0, 14.0, 14.0).forEachIndexed { i, w -> ancho(i + 1, w) }

        // The back link in row 1 points to the sheet named "Clientes", as created by generar.
        texto(1, 1, "← Volver a la lista de clientes", LINK)
        enlace(1, 1, "Clientes")
        combinar(1, 1, 1, 4)

        // Tarjeta con la puntuación.
        celda(
            3, 1,
            Celda(
                estilo = estiloTarjeta(c.nivel),
                trozos = listOf(
                    Trozo("${c.persona.nombres} ${c.persona.apellidos}", true, 16, colorTexto(c.nivel)),
                    Trozo(
                        "\nPuntaje ${c.puntaje.valor}/100 · ${c.nivel} · interés sugerido " +
                            "${c.interesSugerido.toString().removeSuffix(".0")} %",
                        true, 11, colorTexto(c.nivel),
                    ),
                    Trozo(
                        "\nCédula ${c.persona.cedula}" +
                            (c.persona.telefono?.let { " · Tel. $it" } ?: ""),
                        false, 9, "FF64748B",
                    ),
                ),
            ),
        )
        // The card spans columns 1 to 7 with a 62-high row to fit its three lines. interesSugerido
        // drops a trailing ".0", so 10.0 shows "10" and 12.5 stays "12.5".
        combinar(3, 1, 3, 7)
        alto(3, 62.0)
        texto(4, 1, c.explicacion, SUBTITULO)
        combinar(4, 1, 4, 7)

        // Resumen en dos filas: la etiqueta arriba y el valor abajo.
        listOf(
            "A tiempo" to "${c.cuotasATiempoPct} %",
            "Préstamos" to "${c.prestamos.size}",
            "Saldados" to "${c.historial.prestamosCerrados}",
            "Atrasadas ahora" to "${c.historial.atrasadasAhora}",
            "Pagado total" to dinero(c.historial.totalPagado),
            "Debe" to dinero(c.prestamos.sumOf { it.pendiente }),
        ).forEachIndexed { i, (label, valor) ->
            texto(6, i + 1, label, RESUMEN_LABEL)
            // Six label and value pairs fill columns 1 to 6 of rows 6 and 7. The values are text,
            // so money goes through dinero instead of a numeric cell.
            texto(7, i + 1, valor, CENTRO)
        }

        // Loan blocks start at row 9 when there is no chart, and at row 24 when the chart is
        // drawn.
        var fila = 9
        // Gráfico con el puntaje de cada préstamo.
        if (c.prestamos.isNotEmpty()) {
            // Plots one score per loan, coloured by that loan's level, together with the
            // good-payer threshold from c.reglas.
            imagen(
                GraficosBitmap.png(
                    GraficosBitmap.puntajes(
                        "Puntaje en cada préstamo",
                        c.prestamos.map { it.puntaje to colorBitmap(it.nivel) },
                        c.reglas.puntajeBuenPagador,
                    ),
                ),
                0, 8, 500, 280,
            )
            fila = 24
        }

        // El más reciente primero.
        c.prestamos.asReversed().forEachIndexed { i, p ->
            val numero = c.prestamos.size - i
            // Loans are listed newest first. With three loans, i = 0 is the last in the list and
            // is labelled P3, so each loan keeps its number from the list order.
            texto(
                fila, 1,
                "P$numero · ${dinero(p.prestamo.monto)} · ${estadoPrestamo(p.prestamo.estado)} · " +
                    p.inicio.format(fMes) + (p.fin?.let { " – ${it.format(fMes)}" } ?: "") +
                    " · ${p.prestamo.tasaInteres.toString().removeSuffix(".0")} %",
                ETIQUETA,
            )
            // The loan header spans columns 1 to 5, and the score tag spans columns 6 and 7.
            combinar(fila, 1, fila, 5)
            texto(fila, 6, "${p.puntaje} · ${p.nivel}", estiloEtiqueta(p.nivel))
            combinar(fila, 6, fila, 7)
            fila++

            val resumenP = "A tiempo ${p.aTiempo} · tarde ${p.tarde} · atrasadas ${p.atrasadas} · " +
                "por venir ${p.pendientes}" +
                (if (p.atrasoMaximo > 0)
                    " · atraso promedio ${"%.1f".format(Locale.US, p.atrasoPromedio)} días, " +
                        "máximo ${p.atrasoMaximo}"
                else "")
            // The average and maximum delay are added only when atrasoMaximo is above zero.
            texto(fila, 1, resumenP, SUBTITULO)
            combinar(fila, 1, fila, 7)
            fila++

            listOf("Cuota", "Vence", "Monto", "Pagado", "Estado", "Días de atraso")
                .forEachIndexed { i2, t -> texto(fila, i2 + 1, t, ENCABEZADO) }
            // After this header row comes one row per instalment.
            fila++

            for (cu in p.cuotas) {
                texto(fila, 1, "${cu.numero}", CENTRO)
                texto(fila, 2, cu.vence.format(fCorta), CENTRO)
                numero(fila, 3, cu.monto)
                numero(fila, 4, cu.pagado)
                // Each instalment kind gets its own label and colour style, and PENDIENTE shows as
                // "Por venir" in grey.
                when (cu.tipo) {
                    TipoCuota.A_TIEMPO -> texto(fila, 5, "A tiempo", ETIQUETA_VERDE)
                    TipoCuota.TARDE -> texto(fila, 5, "Tarde", ETIQUETA_NARANJA)
                    TipoCuota.ATRASADA -> texto(fila, 5, "Atrasada", ETIQUETA_ROJA)
                    TipoCuota.PENDIENTE -> texto(fila, 5, "Por venir", ETIQUETA_PENDIENTE)
                }
                // The days-late cell is left blank when the delay is zero.
                texto(fila, 6, if (cu.diasAtraso > 0) "${cu.diasAtraso}" else "", CENTRO)
                fila++
            }
            texto(fila, 2, "Pagado", ETIQUETA)
            numero(fila, 3, p.pagado, NUMERO)
            texto(fila, 4, "Debe", ETIQUETA)
            numero(fila, 5, p.pendiente, NUMERO)
            // Writes the loan's paid and owed totals, then skips one empty row before the next
            // loan block.
            fila += 2
        }
    }

    /** Ejecuta una consulta y convierte cada fila del cursor con [fila]. */
    internal fun <T> consulta(
        db: BaseDatos,
        sql: String,
        args: Array<Any?> = arrayOf(),
        fila: (Cursor) -> T,
    ): List<T> {
        // Rows are collected in cursor order. use closes the cursor even if the row mapper throws.
        val out = mutableListOf<T>()
        db.query(SimpleSQLiteQuery(sql, args)).use { c ->
            while (c.moveToNext()) out.add(fila(c))
        }
        return out
    }

    /** URI compartible (el proveedor FileProvider) de un archivo generado. */
    fun uriDe(context: Context, archivo: File): Uri =
        FileProvider.getUriForFile(context, context.packageName + ".archivos", archivo)

    /** Lanza el selector de apps para compartir el archivo. */
    fun compartir(context: Context, archivo: File, mime: String = MIME_XLSX) {
        // The authority must match a FileProvider declared as packageName + ".archivos", and
        // getUriForFile throws IllegalArgumentException for a file outside that provider's
        // configured paths.
        val uri = uriDe(context, archivo)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = mime
            putExtra(Intent.EXTRA_STREAM, uri)
            // The URI goes into clipData as well as EXTRA_STREAM, so the read-permission flag
            // reaches the app picked in the chooser.
            clipData = ClipData.newRawUri("", uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(send, "Compartir"))
    }

    /**
     * Pasa los cuatro gráficos a JPG y los manda al selector de compartir, sin generar el Excel.
     */
    suspend fun compartirGraficos(context: Context, r: Rendimiento) {
        // Rendering and file writes run on IO, while the intent is built and started back on the
        // caller's dispatcher.
        val archivos = withContext(Dispatchers.IO) {
            val dir = File(context.cacheDir, "exportes/graficos").apply { mkdirs() }
            // Removes the charts from the previous share. New files are named from graficos' keys,
            // such as Grafico_Cobros.jpg.
            dir.listFiles()?.forEach { it.delete() }
            graficos(r).map { (nombre, bmp) ->
                File(dir, "Grafico_$nombre.jpg").apply {
                    writeBytes(GraficosBitmap.jpg(bmp))
                }
            }
        }
        // putParcelableArrayListExtra takes an ArrayList, so the mapped list is copied into one.
        val uris = ArrayList(archivos.map { uriDe(context, it) })
        val send = Intent(Intent.ACTION_SEND_MULTIPLE).apply {
            type = "image/jpeg"
            putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(Intent.createChooser(send, "Compartir gráficos"))
    }
}
