/*
 * Packages sheets into an .xlsx zip stream made of OOXML parts, with every string part written
 * inline so no shared-strings part exists. escribir writes the parts in this order: content types,
 * package relationships, workbook and its relationships, the fixed stylesheet, then each sheet,
 * plus drawing, media and relationship parts for sheets that hold images. hojaXml builds one
 * worksheet, turning cells into XML through celdaXml, with ref giving A1 references and esc
 * escaping text. Sheet index i becomes sheet{i+1}.xml and rId{i+1} in the workbook, its
 * relationships and the content types, so these three loops must stay in step. A cell's style
 * number is a position in the cellXfs list of ESTILOS.
 */
package com.dalsavel.prestamo.exportar

import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** 1 → A, 26 → Z, 27 → AA… */
fun ref(fila: Int, col: Int): String {
    // Bijective base 26: decrementing before taking the remainder stands in for a missing zero
    // digit. For ref(3, 28): c=27 gives 'B' and c=1, then c=0 gives 'A', so the result is "AB3". A
    // column of 0 or less adds no letters.
    var c = col
    val letras = StringBuilder()
    while (c > 0) { c--; letras.insert(0, ('A' + c % 26)); c /= 26 }
    return "$letras$fila"
}

/** Excel no admite `[ ] : * ? / \ '` ni más de 31 caracteres en el nombre de hoja. */
fun nombreHoja(t: String): String =
    t.replace(Regex("[\\[\\]:*?/\\\\']"), " ").trim().take(31).ifBlank { "Hoja" }

/** Escapa texto para XML. */
internal fun esc(texto: String): String = buildString(texto.length) {
    // Newline and tab pass through unchanged. Other characters below 0x20, such as carriage
    // return, are dropped. Apostrophes are kept, which works here because every attribute is
    // written with double quotes.
    for (ch in texto) when (ch) {
        '&' -> append("&amp;")
        '<' -> append("&lt;")
        '>' -> append("&gt;")
        '"' -> append("&quot;")
        '\n', '\t' -> append(ch)
        else -> if (ch.code >= 0x20) append(ch)   // descarta control que rompe el XML
    }
}

/**
 * Escribe un libro .xlsx (un zip con las partes OOXML) a partir de sus [Hoja]s: celdas de texto,
 * número o texto con [Trozo]s, los estilos de [Estilo], tamaños, rangos combinados, enlaces entre
 * hojas e [Imagen]es PNG.
 */
object Xlsx {

    /**
     * Put before every string part by the String overload of parte.
     */
    private const val CABECERA = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n"
    private const val NS = "http://schemas.openxmlformats.org/spreadsheetml/2006/main"
    /**
     * Same URI as REL. This one binds the r: prefix in workbook, sheet and drawing XML, while REL
     * prefixes relationship Type values.
     */
    private const val NS_R = "http://schemas.openxmlformats.org/officeDocument/2006/relationships"
    private const val REL = "http://schemas.openxmlformats.org/officeDocument/2006/relationships"
    /**
     * Namespace of every .rels part written below.
     */
    private const val PKG_REL = "http://schemas.openxmlformats.org/package/2006/relationships"

    /** Escribe el libro en [out]; el zip se termina pero [out] queda abierto para quien lo abrió. */
    fun escribir(hojas: List<Hoja>, out: OutputStream) {
        // finish() at the end writes the zip directory without closing out.
        val zip = ZipOutputStream(out)
        // Entries are written one after another. Each is closed before the next begins.
        fun parte(nombre: String, bytes: ByteArray) {
            zip.putNextEntry(ZipEntry(nombre)); zip.write(bytes); zip.closeEntry()
        }
        // Encodes as UTF-8 to match the encoding named in CABECERA.
        fun parte(nombre: String, xml: String) = parte(nombre, (CABECERA + xml).toByteArray(Charsets.UTF_8))

        // Zero-based indices of sheets that have images. Drawing numbers follow sheet numbers, so
        // they can skip: images on sheets 0 and 2 give drawing1 and drawing3.
        val conImagenes = hojas.indices.filter { hojas[it].imagenes.isNotEmpty() }
        // The Default entries cover every .rels, .xml and .png part. Overrides give the specific
        // types for the workbook, styles, each sheet and each written drawing.
        parte("[Content_Types].xml", buildString {
            append("<Types xmlns=\"http://schemas.openxmlformats.org/package/2006/content-types\">")
            append("<Default Extension=\"rels\" ContentType=\"application/vnd.openxmlformats-package.relationships+xml\"/>")
            append("<Default Extension=\"xml\" ContentType=\"application/xml\"/>")
            append("<Default Extension=\"png\" ContentType=\"image/png\"/>")
            append("<Override PartName=\"/xl/workbook.xml\" ContentType=\"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet.main+xml\"/>")
            append("<Override PartName=\"/xl/styles.xml\" ContentType=\"application/vnd.openxmlformats-officedocument.spreadsheetml.styles+xml\"/>")
            hojas.indices.forEach {
                append("<Override PartName=\"/xl/worksheets/sheet${it + 1}.xml\" ContentType=\"application/vnd.openxmlformats-officedocument.spreadsheetml.worksheet+xml\"/>")
            }
            conImagenes.forEach {
                append("<Override PartName=\"/xl/drawings/drawing${it + 1}.xml\" ContentType=\"application/vnd.openxmlformats-officedocument.drawing+xml\"/>")
            }
            append("</Types>")
        })
        parte("_rels/.rels",
            "<Relationships xmlns=\"$PKG_REL\"><Relationship Id=\"rId1\" Type=\"$REL/officeDocument\" Target=\"xl/workbook.xml\"/></Relationships>")
        // Names are cleaned with nombreHoja and then escaped. sheetId and r:id both equal i+1.
        parte("xl/workbook.xml", buildString {
            append("<workbook xmlns=\"$NS\" xmlns:r=\"$NS_R\"><sheets>")
            hojas.forEachIndexed { i, h ->
                append("<sheet name=\"${esc(nombreHoja(h.nombre))}\" sheetId=\"${i + 1}\" r:id=\"rId${i + 1}\"/>")
            }
            append("</sheets></workbook>")
        })
        parte("xl/_rels/workbook.xml.rels", buildString {
            append("<Relationships xmlns=\"$PKG_REL\">")
            hojas.indices.forEach {
                append("<Relationship Id=\"rId${it + 1}\" Type=\"$REL/worksheet\" Target=\"worksheets/sheet${it + 1}.xml\"/>")
            }
            // Styles takes rId{N+1} so it never collides with worksheet ids rId1..rIdN. With three
            // sheets, styles is rId4.
            append("<Relationship Id=\"rId${hojas.size + 1}\" Type=\"$REL/styles\" Target=\"styles.xml\"/>")
            append("</Relationships>")
        })
        parte("xl/styles.xml", ESTILOS)

        // The counter runs across all sheets, so media names are unique in the workbook. Two
        // images on sheet 1 become image1 and image2, and the first image on sheet 2 becomes
        // image3.
        var imagen = 0
        hojas.forEachIndexed { i, h ->
            parte("xl/worksheets/sheet${i + 1}.xml", hojaXml(h))
            // Sheets without images skip their relationship and drawing parts. hojaXml omits its
            // drawing element under the same condition.
            if (h.imagenes.isEmpty()) return@forEachIndexed
            // The only sheet relationship is rId1, which matches <drawing r:id="rId1"/> in
            // hojaXml.
            parte("xl/worksheets/_rels/sheet${i + 1}.xml.rels",
                "<Relationships xmlns=\"$PKG_REL\"><Relationship Id=\"rId1\" Type=\"$REL/drawing\" Target=\"../drawings/drawing${i + 1}.xml\"/></Relationships>")
            // Image relationship ids are local to this drawing and start at rId1 for each sheet.
            // File names come from the global counter instead.
            val rels = StringBuilder("<Relationships xmlns=\"$PKG_REL\">")
            val dibujo = StringBuilder(
                "<xdr:wsDr xmlns:xdr=\"http://schemas.openxmlformats.org/drawingml/2006/spreadsheetDrawing\" " +
                    "xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\" xmlns:r=\"$NS_R\">"
            )
            // img.col and img.fila go straight into xdr:col and xdr:row, which the format counts
            // from zero, unlike the 1-based columns that ref takes.
            h.imagenes.forEachIndexed { j, img ->
                imagen++
                parte("xl/media/image$imagen.png", img.png)
                rels.append("<Relationship Id=\"rId${j + 1}\" Type=\"$REL/image\" Target=\"../media/image$imagen.png\"/>")
                // 9525 EMU por píxel.
                dibujo.append("<xdr:oneCellAnchor><xdr:from><xdr:col>${img.col}</xdr:col><xdr:colOff>0</xdr:colOff>")
                dibujo.append("<xdr:row>${img.fila}</xdr:row><xdr:rowOff>0</xdr:rowOff></xdr:from>")
                // The Long factor keeps the product from overflowing Int. For example, 200 px
                // becomes 1905000 EMU.
                dibujo.append("<xdr:ext cx=\"${img.anchoPx * 9525L}\" cy=\"${img.altoPx * 9525L}\"/>")
                // Shape ids start at 2 for the first image and rise by one per image in this
                // drawing.
                dibujo.append("<xdr:pic><xdr:nvPicPr><xdr:cNvPr id=\"${j + 2}\" name=\"Imagen ${j + 1}\"/><xdr:cNvPicPr/></xdr:nvPicPr>")
                dibujo.append("<xdr:blipFill><a:blip r:embed=\"rId${j + 1}\"/><a:stretch><a:fillRect/></a:stretch></xdr:blipFill>")
                dibujo.append("<xdr:spPr><a:xfrm><a:off x=\"0\" y=\"0\"/><a:ext cx=\"${img.anchoPx * 9525L}\" cy=\"${img.altoPx * 9525L}\"/></a:xfrm>")
                dibujo.append("<a:prstGeom prst=\"rect\"><a:avLst/></a:prstGeom></xdr:spPr></xdr:pic><xdr:clientData/></xdr:oneCellAnchor>")
            }
            // The drawing and its relationships are closed and written only after all its images
            // are added.
            parte("xl/drawings/drawing${i + 1}.xml", dibujo.append("</xdr:wsDr>").toString())
            parte("xl/drawings/_rels/drawing${i + 1}.xml.rels", rels.append("</Relationships>").toString())
        }
        zip.finish()
    }

    /**
     * Children are appended in the worksheet schema's sequence: sheetViews, cols, sheetData,
     * mergeCells, hyperlinks, pageMargins, drawing. Reordering them can make the file invalid.
     */
    private fun hojaXml(h: Hoja): String = buildString {
        append("<worksheet xmlns=\"$NS\" xmlns:r=\"$NS_R\">")
        append("<sheetViews><sheetView workbookViewId=\"0\"${if (h.sinCuadricula) " showGridLines=\"0\"" else ""}/></sheetViews>")
        if (h.anchos.isNotEmpty()) {
            append("<cols>")
            // Each entry is a one-column range with a custom width. Entries are written in
            // iteration order.
            h.anchos.forEach { (col, ancho) -> append("<col min=\"$col\" max=\"$col\" width=\"$ancho\" customWidth=\"1\"/>") }
            append("</cols>")
        }
        append("<sheetData>")
        // Uses the sorted union of row keys, so a row that has only a custom height still gets an
        // element, and rows ascend. For example, filas {1,3} and altos {2} give rows 1, 2, 3.
        for (fila in (h.filas.keys + h.altos.keys).toSortedSet()) {
            append("<row r=\"$fila\"")
            h.altos[fila]?.let { append(" ht=\"$it\" customHeight=\"1\"") }
            append(">")
            // Cells are written in the iteration order of the row's entries.
            h.filas[fila]?.forEach { (col, c) -> append(celdaXml(ref(fila, col), c)) }
            append("</row>")
        }
        append("</sheetData>")
        if (h.combinadas.isNotEmpty()) {
            // count equals the number of ranges. The ranges are written as given, without
            // escaping.
            append("<mergeCells count=\"${h.combinadas.size}\">")
            h.combinadas.forEach { append("<mergeCell ref=\"$it\"/>") }
            append("</mergeCells>")
        }
        if (h.enlaces.isNotEmpty()) {
            append("<hyperlinks>")
            // location targets a place inside the workbook, so no relationship is needed. Only the
            // destination is escaped.
            h.enlaces.forEach { (celda, destino) -> append("<hyperlink ref=\"$celda\" location=\"${esc(destino)}\"/>") }
            append("</hyperlinks>")
        }
        append("<pageMargins left=\"0.7\" right=\"0.7\" top=\"0.75\" bottom=\"0.75\" header=\"0.3\" footer=\"0.3\"/>")
        // Refers to the rId1 relationship that escribir writes for sheets with images.
        if (h.imagenes.isNotEmpty()) append("<drawing r:id=\"rId1\"/>")
        append("</worksheet>")
    }

    /**
     * Content is checked in priority order: number, then runs, then text, then an empty styled
     * cell. A cell with both numero and texto writes only the number.
     */
    private fun celdaXml(r: String, c: Celda): String {
        val trozos = c.trozos
        return when {
            c.numero != null -> "<c r=\"$r\" s=\"${c.estilo}\"><v>${c.numero}</v></c>"
            // Each Trozo becomes a run with optional bold, its size and color, and the Calibri
            // font. xml:space="preserve" keeps leading and trailing spaces.
            trozos != null -> "<c r=\"$r\" s=\"${c.estilo}\" t=\"inlineStr\"><is>" + trozos.joinToString("") { t ->
                "<r><rPr>${if (t.negrita) "<b/>" else ""}<sz val=\"${t.tamano}\"/><color rgb=\"${t.color}\"/>" +
                    "<rFont val=\"Calibri\"/></rPr><t xml:space=\"preserve\">${esc(t.texto)}</t></r>"
            } + "</is></c>"
            // Plain text is stored inline too, so the workbook never needs a shared strings part.
            c.texto != null -> "<c r=\"$r\" s=\"${c.estilo}\" t=\"inlineStr\"><is><t xml:space=\"preserve\">${esc(c.texto)}</t></is></c>"
            else -> "<c r=\"$r\" s=\"${c.estilo}\"/>"
        }
    }

    /** Un xf por cada constante de [Estilo], en el mismo orden (el índice es el número del estilo). */
    private val ESTILOS = buildString {
        // Built once, when the object is initialized, and then reused for every workbook.
        append("<styleSheet xmlns=\"$NS\">")
        // 164 is the first id free for custom formats. The format adds thousands separators, two
        // decimals and a quoted literal prefix, so 1234.5 shows as RD$ 1,234.50.
        append("<numFmts count=\"1\"><numFmt numFmtId=\"164\" formatCode=\"&quot;RD$&quot; #,##0.00\"/></numFmts>")
        // A font's position in this list is the fontId used in xfs.
        val fuentes = listOf(
            "<sz val=\"11\"/><color rgb=\"FF0F172A\"/>",                 // 0 normal
            "<b/><sz val=\"11\"/><color rgb=\"FF0F172A\"/>",             // 1 negrita
            "<b/><sz val=\"18\"/><color rgb=\"FF0F172A\"/>",             // 2 título
            "<sz val=\"9\"/><color rgb=\"FF64748B\"/>",                  // 3 pequeño
            "<u/><sz val=\"11\"/><color rgb=\"FF2563EB\"/>",             // 4 enlace
            "<b/><sz val=\"11\"/><color rgb=\"FFFFFFFF\"/>",             // 5 encabezado
            "<b/><sz val=\"11\"/><color rgb=\"FF15803D\"/>",             // 6 verde
            "<b/><sz val=\"11\"/><color rgb=\"FFB45309\"/>",             // 7 naranja
            "<b/><sz val=\"11\"/><color rgb=\"FFB91C1C\"/>",             // 8 rojo
            "<sz val=\"11\"/><color rgb=\"FF64748B\"/>",                 // 9 gris
            "<b/><sz val=\"9\"/><color rgb=\"FF64748B\"/>",              // 10 título de KPI
            "<b/><sz val=\"14\"/><color rgb=\"FF0F172A\"/>",             // 11 valor de KPI
        )
        // The Calibri name is added to every font entry here.
        append("<fonts count=\"${fuentes.size}\">")
        fuentes.forEach { append("<font>$it<name val=\"Calibri\"/></font>") }
        append("</fonts>")
        // A color's fillId is its position plus 2, because fills 0 and 1 hold the none and gray125
        // entries. So FF1E293B is fillId 2, used by ENCABEZADO.
        val rellenos = listOf("FF1E293B", "FFDCFCE7", "FFFFEDD5", "FFFEE2E2", "FFF1F5F9")
        // The count includes the two fixed fills written first.
        append("<fills count=\"${rellenos.size + 2}\"><fill><patternFill patternType=\"none\"/></fill><fill><patternFill patternType=\"gray125\"/></fill>")
        rellenos.forEach { append("<fill><patternFill patternType=\"solid\"><fgColor rgb=\"$it\"/><bgColor indexed=\"64\"/></patternFill></fill>") }
        append("</fills>")
        // borderId 0 has no lines. borderId 1 has thin lines on all four sides.
        append("<borders count=\"2\"><border><left/><right/><top/><bottom/><diagonal/></border>")
        append("<border><left style=\"thin\"><color rgb=\"FFCBD5E1\"/></left><right style=\"thin\"><color rgb=\"FFCBD5E1\"/></right>")
        append("<top style=\"thin\"><color rgb=\"FFCBD5E1\"/></top><bottom style=\"thin\"><color rgb=\"FFCBD5E1\"/></bottom><diagonal/></border></borders>")
        // The single base style that every cellXf points to through xfId="0".
        append("<cellStyleXfs count=\"1\"><xf numFmtId=\"0\" fontId=\"0\" fillId=\"0\" borderId=\"0\"/></cellStyleXfs>")
        // numFmt, fuente, relleno, borde, alineación
        val centro = "<alignment horizontal=\"center\" vertical=\"center\" wrapText=\"1\"/>"
        val envolver = "<alignment vertical=\"center\" wrapText=\"1\"/>"
        // Each row holds numFmt, font, fill, border and alignment. For example, KPI_VALOR uses the
        // money format, font 11 (bold 14), fill 6 (FFF1F5F9), a thin border and centered
        // alignment. ENTERO uses built-in format 1.
        val xfs = listOf(
            listOf(0, 0, 0, 0, ""),          // NORMAL
            listOf(0, 5, 2, 1, centro),      // ENCABEZADO
            listOf(0, 0, 0, 0, ""),          // TEXTO
            listOf(164, 0, 0, 0, ""),        // DINERO
            listOf(0, 1, 0, 0, ""),          // NEGRITA
            listOf(0, 2, 0, 0, ""),          // TITULO
            listOf(0, 3, 0, 0, ""),          // PEQUENO
            listOf(0, 4, 0, 0, ""),          // ENLACE
            listOf(0, 0, 3, 1, envolver),    // TARJETA_VERDE
            listOf(0, 0, 4, 1, envolver),    // TARJETA_NARANJA
            listOf(0, 0, 5, 1, envolver),    // TARJETA_ROJA
            listOf(0, 6, 0, 0, ""),          // ETIQUETA_VERDE
            listOf(0, 7, 0, 0, ""),          // ETIQUETA_NARANJA
            listOf(0, 8, 0, 0, ""),          // ETIQUETA_ROJA
            listOf(0, 9, 0, 0, ""),          // ETIQUETA_GRIS
            listOf(1, 0, 0, 0, ""),          // ENTERO
            listOf(0, 0, 0, 0, centro),      // CENTRO
            listOf(164, 1, 0, 0, ""),        // DINERO_NEGRITA
            listOf(0, 10, 6, 1, centro),     // KPI_TITULO
            listOf(164, 11, 6, 1, centro),   // KPI_VALOR
        )
        append("<cellXfs count=\"${xfs.size}\">")
        // A List supports component1 to component5, so each row splits into its five values. Since
        // the values are typed Any, the tests below are equality checks.
        for ((fmt, fuente, relleno, borde, alineacion) in xfs) {
            append("<xf numFmtId=\"$fmt\" fontId=\"$fuente\" fillId=\"$relleno\" borderId=\"$borde\" xfId=\"0\"")
            // An apply flag is written only for a part that differs from the defaults.
            if (fmt != 0) append(" applyNumberFormat=\"1\"")
            if (fuente != 0) append(" applyFont=\"1\"")
            if (relleno != 0) append(" applyFill=\"1\"")
            if (borde != 0) append(" applyBorder=\"1\"")
            // With an alignment the xf gets a child element. Without one it is self-closed.
            if (alineacion != "") append(" applyAlignment=\"1\">$alineacion</xf>") else append("/>")
        }
        append("</cellXfs>")
        // Declares the built-in Normal style on base xf 0.
        append("<cellStyles count=\"1\"><cellStyle name=\"Normal\" xfId=\"0\" builtinId=\"0\"/></cellStyles>")
        append("</styleSheet>")
    }
}
