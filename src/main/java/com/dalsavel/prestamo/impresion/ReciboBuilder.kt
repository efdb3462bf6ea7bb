package com.dalsavel.prestamo.impresion

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.dalsavel.prestamo.data.ConfigRecibo
import com.dalsavel.prestamo.data.DatosRecibo
import java.io.File
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Arma el contenido del recibo UNA SOLA VEZ (secciones y texto) y de ahí salen,
 * para que la vista previa en pantalla y lo que sale en el papel sean iguales:
 *
 *  - [lineas]   — el recibo como lista de secciones (lo intermedio).
 *  - [vistaPrevia] — líneas de texto para mostrar en pantalla.
 *  - [bytes]    — comandos ESC/POS para la impresora térmica.
 *  - [mensajeWhatsApp] — el mismo desglose en texto plano (con *negrita*) para compartir al cliente.
 */
object ReciboBuilder {

    /** Recibo de muestra para la vista previa. */
    val EJEMPLO = DatosRecibo(
        "R-EJEMPLO-001",
        "25/11/2026 14:30",
        "Juan Pérez",
        "001-1234567-8",
        "Cuota 3 de 10",
        1200.0,
        0.0,
        50.0,
        8800.0,
        "Cobrador de prueba",
    )

    /** ¿De verdad se va a incluir el dibujo del logo en el papel? */
    fun conLogo(c: ConfigRecibo): Boolean =
        c.mostrarLogo && c.impresoraImprimeLogo && c.logoRuta != null

    /**
     * Construye las secciones del recibo según la configuración.
     *
     * Con [conLogo] = true (el dibujo va a salir) el nombre en texto solo sale
     * si así lo pide la configuración.
     *
     * [firma] es la huella digital del recibo: si existe, se imprime al final un
     * sello verificable con un código QR. Si es null no se imprime nada.
     */
    fun lineas(
        c: ConfigRecibo,
        d: DatosRecibo,
        conLogo: Boolean,
        firma: String? = null,
    ): List<Linea> = buildList {
        // This uses the conLogo parameter, not conLogo(c). The caller decides based on whether the
        // drawing really exists.
        if (conLogo) {
            add(Linea.Logo)
            if (c.nombreConLogo) add(Linea.Centro(c.nombreEmpresa, negrita = true))
        } else {
            // Sin dibujo: el nombre SIEMPRE sale.
            add(Linea.Centro(c.nombreEmpresa, negrita = true))
        }
        // Blank values are skipped even when their show flag is on.
        if (c.mostrarTelefono && c.telefono.isNotBlank()) add(Linea.Centro("Tel. " + c.telefono))
        if (c.mostrarDireccion && c.direccion.isNotBlank()) add(Linea.Centro(c.direccion))
        if (c.mostrarRnc && c.rnc.isNotBlank()) add(Linea.Centro("RNC " + c.rnc))
        add(Linea.Separador)
        add(Linea.Centro("RECIBO DE PAGO", negrita = true))
        if (c.mostrarNumeroRecibo) add(Linea.Dos("No.", d.numero))
        if (c.mostrarFechaHora) add(Linea.Dos("Fecha", d.fecha))
        add(Linea.Separador)
        add(Linea.Izq("Cliente: " + d.cliente))
        if (c.mostrarCedula && d.cedula.isNotBlank()) add(Linea.Izq("Cédula: " + d.cedula))
        if (c.mostrarCuota) add(Linea.Izq("Concepto: " + d.detalleCuota))
        add(Linea.Separador)
        // --- desglose del pago: una fila por cada concepto que se está pagando ---
        for ((concepto, monto) in d.desglose) add(Linea.Dos(concepto, dinero(monto)))
        // Zero or negative discounts are omitted. A shown discount gets a leading minus.
        if (c.mostrarDescuento && d.descuento > 0) add(Linea.Dos("Descuento", "-" + dinero(d.descuento)))
        if (c.mostrarRecargo && d.recargo > 0) add(Linea.Dos("Recargo", dinero(d.recargo)))
        add(Linea.Dos("TOTAL PAGADO", dinero(d.montoPagado)))
        // The separator is added only when at least one of the next two rows will follow, so no
        // empty section is printed.
        if (c.mostrarSaldo || (c.mostrarCobrador && d.cobrador != null)) add(Linea.Separador)
        if (c.mostrarSaldo) add(Linea.Dos("Saldo pendiente", dinero(d.saldoRestante)))
        if (c.mostrarCobrador && d.cobrador != null) add(Linea.Dos("Cobrado por", d.cobrador))
        if (c.mensajePie.isNotBlank()) {
            add(Linea.Separador)
            add(Linea.Centro(c.mensajePie))
        }
        // Sello verificable: al final del recibo.
        if (firma != null) {
            add(Linea.Separador)
            add(Linea.Centro("Recibo verificable"))
            add(Linea.Centro("Escanee para verificar"))
            add(Linea.Qr(firma))
        }
    }

    /** Texto de la vista previa en pantalla, con el ancho del papel elegido. */
    fun vistaPrevia(
        c: ConfigRecibo,
        d: DatosRecibo,
        conLogo: Boolean,
        firma: String? = null,
    ): List<String> {
        // The same column count drives wrapping here and in bytes(), so the preview breaks lines
        // where the paper does.
        val cols = EscPos.columnasPara(c.anchoMm)
        return lineas(c, d, conLogo, firma).flatMap { linea ->
            when (linea) {
                is Linea.Centro -> EscPos.envolver(linea.texto, cols).map { centrar(it, cols) }
                is Linea.Izq -> EscPos.envolver(linea.texto, cols)
                is Linea.Dos -> EscPos.dos(linea.izq, linea.der, cols)
                Linea.Logo -> listOf(centrar("[ LOGO ]", cols))
                Linea.Separador -> listOf("-".repeat(cols))
                // En pantalla no se ve el QR real; solo un marcador.
                is Linea.Qr -> listOf(centrar("[ código QR ]", cols))
            }
        }
    }

    /** Comandos ESC/POS para la impresora, con el ancho de papel elegido. */
    fun bytes(
        c: ConfigRecibo,
        d: DatosRecibo,
        logo: Bitmap?,
        firma: String? = null,
    ): ByteArray {
        val e = EscPos(c.anchoMm)
        // conLogo comes from whether a bitmap was actually loaded, not from the settings. When the
        // decode fails, the Logo line is dropped and the company name prints as text instead.
        for (linea in lineas(c, d, conLogo = logo != null, firma = firma)) {
            when (linea) {
                is Linea.Centro -> e.centro(linea.texto, linea.negrita)
                is Linea.Izq -> e.izquierda(linea.texto)
                is Linea.Dos -> e.dosColumnas(linea.izq, linea.der)
                // The null check repeats the condition, so the bitmap is non-null when passed to
                // preparar.
                Linea.Logo -> if (logo != null) {
                    e.imagenExacta(LogoTermico.preparar(logo, c, e.anchoPx))
                }
                is Linea.Qr -> e.sello(linea.contenido)
                Linea.Separador -> e.separador()
            }
        }
        // The feed comes before the cut, and the cut is the last command in the buffer.
        e.alimentar(3)
        e.cortar()
        return e.bytes()
    }

    /** Carga el logo (si corresponde) fuera del hilo de la interfaz. */
    suspend fun cargarLogo(c: ConfigRecibo): Bitmap? = withContext(Dispatchers.IO) {
        // This is the same rule as conLogo(c). BitmapFactory returns null for an unreadable file,
        // which bytes() treats as no logo.
        if (!conLogo(c)) return@withContext null
        c.logoRuta?.let { BitmapFactory.decodeFile(it) }
    }

    /**
     * Copia la imagen elegida por el usuario a la memoria privada de la app,
     * redimensionada para no desperdiciar espacio. Devuelve la ruta nueva;
     * null si la lectura falla.
     */
    fun guardarLogoEnArchivo(context: Context, uri: Uri): String? = try {
        // A null stream or a failed decode returns null here. Any other exception is caught below.
        val bitmap = context.contentResolver.openInputStream(uri)?.use { input ->
            BitmapFactory.decodeStream(input)
        } ?: return null
        // No guardar imágenes de más de 576 px de ancho.
        val reducido = if (bitmap.width > 576) {
            // Keeps the aspect ratio, e.g. 1152×400 becomes 576×200. A very wide, thin image could
            // round to 0, and createScaledBitmap rejects a height of 0.
            val nuevoAlto = (bitmap.height.toFloat() * 576 / bitmap.width).toInt().coerceAtLeast(1)
            Bitmap.createScaledBitmap(bitmap, 576, nuevoAlto, true)
        } else {
            bitmap
        }
        // The timestamp gives a new path on every save. Earlier logo files are not removed here.
        val archivo = File(context.filesDir, "logo_recibo_" + System.currentTimeMillis() + ".png")
        // PNG is lossless, so the quality value of 100 is ignored.
        archivo.outputStream().use { reducido.compress(Bitmap.CompressFormat.PNG, 100, it) }
        archivo.path
    } catch (e: Exception) {
        null
    }

    /** El recibo en texto plano (con *negrita*) para mandarlo por WhatsApp. */
    fun mensajeWhatsApp(c: ConfigRecibo, d: DatosRecibo): String = buildString {
        // The trimEnd at the end drops the trailing newline left by the last append.
        append("*" + c.nombreEmpresa + "*\n")
        append("Recibo de pago " + d.numero + "\n")
        append("Cliente: " + d.cliente + "\n")
        for ((concepto, monto) in d.desglose) append(concepto + ": " + dinero(monto) + "\n")
        append("*Total pagado: " + dinero(d.montoPagado) + "*\n")
        if (c.mostrarSaldo) append("Saldo pendiente: " + dinero(d.saldoRestante) + "\n")
        if (c.mensajePie.isNotBlank()) append("\n" + c.mensajePie)
    }.trimEnd()

    /**
     * Locale.US fixes the separators: 1200.0 gives "RD$ 1,200.00" whatever the device language.
     */
    private fun dinero(valor: Double): String =
        "RD$ " + String.format(Locale.US, "%,.2f", valor)

    /**
     * Pads only on the left, with the smaller half: 10 chars in 32 columns gets 11 spaces. Text
     * that is as long or longer is returned unchanged.
     */
    private fun centrar(texto: String, cols: Int): String {
        if (texto.length >= cols) return texto
        val sobra = cols - texto.length
        return " ".repeat(sobra / 2) + texto
    }
}
