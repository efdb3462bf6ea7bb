package com.dalsavel.prestamo.domain

import java.text.Normalizer
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Extrae los datos de la cédula dominicana a partir del texto reconocido por OCR. */
object LectorCedula {
    private val formato = DateTimeFormatter.ofPattern("dd/MM/yyyy")

    fun analizar(texto: String): DatosCedula {
        val lineas = texto.lines().map { it.trim() }.filter { it.isNotEmpty() }
        // MRZ: quita espacios y admite «« / ‹ como separador.
        val mrz = lineas.map { limpiarMrz(it) }

        // --- MRZ: línea de datos ---
        // AAMMDD + dígito + sexo + AAMMDD + dígito.
        // El OCR confunde dígitos con letras, así que corregimos cada bloque y
        // validamos los dígitos de control.
        var mrzNac: String? = null
        var mrzVen: String? = null
        var mrzSexo: String? = null
        for (l in mrz) {
            if (l.length < 15) continue
            val nacR = arreglar(l.substring(0, 6))
            val nacDig = arreglar(l.substring(6, 7))
            val venR = arreglar(l.substring(8, 14))
            val venDig = arreglar(l.substring(14, 15))
            val sexoC = l[7]
            // Runs only after the letter fixes, so a block that still holds a non-digit skips the
            // line; this also keeps toInt() from throwing.
            if (!(nacR + nacDig + venR + venDig).all { it.isDigit() }) continue
            if (sexoC != 'M' && sexoC != 'F') continue
            val okNac = digito(nacR) == nacDig.toInt()
            val okVen = digito(venR) == venDig.toInt()
            if (okNac) mrzNac = fechaMrz(nacR, esNacimiento = true)
            if (okVen) mrzVen = fechaMrz(venR, esNacimiento = false)
            // The loop stops at the first line where either check digit matches, and sex is taken
            // only there. A date whose check fails stays null.
            if (okNac || okVen) {
                mrzSexo = sexoC.toString()
                break
            }
        }

        // --- MRZ del nombre: «APELLIDO<<NOMBRE<<…<<<< ---
        // El apellido va antes del primer «<<» y el nombre después. Se descartan
        // la línea «IDDOM…» (línea de nº) y las que no empiezan con letras.
        var apellidos: String? = null
        var nombres: String? = null
        for (l in mrz) {
            if (!l.contains("<<")) continue
            if (l.startsWith("IDDOM")) continue
            val lhs = l.substringBefore('<')
            // The text before the first '<' must be at least two letters, which skips the data
            // line.
            if (lhs.length < 2 || !lhs.all { it.isLetter() }) continue
            // Drops the trailing filler from its first '<' to the end, even when it is read as K
            // or C.
            val sinRelleno = l.replace(Regex("<[<KC«]*$"), "")
            val partes = sinRelleno.split("<<", limit = 2)
            apellidos = partes[0].replace('<', ' ').titulo()
            nombres = partes.getOrNull(1)?.replace('<', ' ')?.titulo()
            break
        }

        // Nº de cédula, yyy-yyyyyyy-v.
        val cedulas = Regex("""\b(\d{3})[-\s]?(\d{7})[-\s]?(\d)\b""").findAll(texto)
            .map { "${it.groupValues[1]}${it.groupValues[2]}${it.groupValues[3]}" }
            .toList()
        // A number that passes ValidadorCedula comes first; otherwise the first match is kept even
        // if invalid, and null when there is none.
        val cedula = cedulas.firstOrNull { ValidadorCedula.esValida(it) } ?: cedulas.firstOrNull()

        // Domicilio y sector/municipio (etiquetas del reverso).
        val norm = lineas.map { normalizar(it) }
        val idxDom = norm.indexOfFirst { it.contains("RESIDENCIA") }
        var direccion: String? = null
        var sector: String? = null
        var municipio: String? = null
        if (idxDom >= 0) {
            val seg = mutableListOf<String>()
            var j = idxDom + 1
            // lineas, norm and mrz share indices. At most three address lines are taken, stopping
            // at a label or an MRZ line.
            while (j < lineas.size && seg.size < 3 && !esEtiqueta(norm[j]) && !mrz[j].contains("<<")) {
                seg.add(lineas[j]); j++
            }
            direccion = seg.joinToString(" ").takeIf { it.isNotBlank() }
            sector = (idxDom until norm.size).firstOrNull { norm[it] == "SECTOR" }
                ?.let { lineas.getOrNull(it + 1) }
                ?.takeIf { !esEtiqueta(normalizar(it)) }
            municipio = (idxDom until norm.size).firstOrNull { norm[it] == "MUNICIPIO" }
                ?.let { lineas.getOrNull(it + 1) }
                ?.takeIf { !esEtiqueta(normalizar(it)) }
        }

        return DatosCedula(
            nombres = nombres,
            apellidos = apellidos,
            numeroCedula = cedula,
            fechaNacimiento = mrzNac,
            sexo = mrzSexo,
            vencimiento = mrzVen,
            direccion = direccion,
            sector = sector,
            municipio = municipio
        )
    }

    /** True si la cédula ya venció (comparando con su fecha de vencimiento). */
    fun estaVencida(vencimiento: String?): Boolean {
        // Null or unparsable dates count as not expired, and so does the expiry day itself.
        if (vencimiento == null) return false
        return try {
            LocalDate.parse(vencimiento, formato).isBefore(LocalDate.now())
        } catch (e: Exception) { false }
    }

    private fun esEtiqueta(u: String) = u in listOf("SECTOR", "MUNICIPIO") ||
        u.startsWith("DIRECCION") || u.startsWith("UBICACION") || u.startsWith("COLEGIO") ||
        u.startsWith("CODIGO POSTAL") || u.contains("REGISTRO DE NACIMIENTO")

    private fun limpiarMrz(s: String) =
        s.uppercase().replace(" ", "").replace('«', '<').replace('‹', '<')

    private val comoDigito = mapOf('O' to '0', 'Q' to '0', 'D' to '0', 'I' to '1', 'L' to '1',
        'Z' to '2', 'S' to '5', 'G' to '6', 'B' to '8')

    private fun arreglar(s: String): String = s.map { comoDigito[it] ?: it }.joinToString("")

    /**
     * Weights 7, 3, 1 repeat across the field; letters count A=10 to Z=35 and '<' counts 0. For
     * "800101": 56+0+0+7+0+1 = 64, so the check digit is 4.
     */
    private fun digito(campo: String): Int {
        val pesos = intArrayOf(7, 3, 1)
        var sum = 0
        campo.forEachIndexed { i, c ->
            val v = when {
                c.isDigit() -> c - '0'
                c in 'A'..'Z' -> c - 'A' + 10
                else -> 0
            }
            sum += v * pesos[i % 3]
        }
        return sum % 10
    }

    /** AAMMDD → "dd/MM/yyyy". Un año de nacimiento mayor que el del año actual
     *  se toma del siglo XX; null si la fecha no es válida. */
    private fun fechaMrz(aammdd: String, esNacimiento: Boolean): String? = try {
        val a = aammdd.substring(0, 2).toInt()
        val m = aammdd.substring(2, 4).toInt()
        val d = aammdd.substring(4, 6).toInt()
        val hoy = LocalDate.now()
        // Birth years above the current two-digit year fall in the 1900s; when that year ends in
        // 25, "30" gives 1930 and "20" gives 2020. Expiry years are always in the 2000s.
        val siglo = if (esNacimiento && a > hoy.year % 100) 1900 else 2000
        val fecha = LocalDate.of(siglo + a, m, d)
        fecha.format(formato)
    } catch (e: Exception) { null }

    private fun String.titulo(): String =
        trim().lowercase(Locale.ROOT).split(Regex("\\s+")).filter { it.isNotEmpty() }
            .joinToString(" ") { p -> p.replaceFirstChar { c -> c.uppercase() } }

    private fun normalizar(s: String): String =
        Normalizer.normalize(s, Normalizer.Form.NFD)
            .replace(Regex("\\p{Mn}+"), "").uppercase().trim()
}
