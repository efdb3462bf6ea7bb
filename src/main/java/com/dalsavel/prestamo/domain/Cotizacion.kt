package com.dalsavel.prestamo.domain

import com.dalsavel.prestamo.data.Cuota
import com.dalsavel.prestamo.data.Prestamo
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlin.math.floor

/**
 * Una cotización es el cálculo de un préstamo sin guardarlo.
 * Usa la misma matemática que un préstamo real.
 */
data class Cotizacion(
    val monto: Double,
    val tasa: Double,
    val cuotas: Int,
    val frecuencia: String,
    val saltarDomingos: Boolean = false,
    /** Día de la semana (1=lunes..7=domingo) para préstamos semanales. Null = una semana después del inicio. */
    val diaCobro: Int? = null,
    val inicio: LocalDate = LocalDate.now(),
) {
    /** Resumen total (interés, total a pagar y valor de cuota). */
    val resumen: CalculadoraPrestamo.Resumen by lazy {
        // Rounded separately from the table. Example: 1000 at 10% over 3 gives 366.67 here, but
        // the installments are 366.66, 366.66 and 366.68.
        CalculadoraPrestamo.resumen(monto, tasa, cuotas)
    }

    /** Tabla completa de cuotas, fechas incluidas. */
    val tabla: List<Cuota> by lazy {
        // diaCobro applies only to SEMANAL and Sunday skipping only to DIARIO, so stray values
        // from the other frequencies are dropped.
        CalculadoraPrestamo.generarCuotas(
            Prestamo(
                0L, 0L, monto = monto,
                tasaInteres = tasa, frecuencia = frecuencia, numeroCuotas = cuotas,
                fechaInicio = CalculadoraPrestamo.aMillis(inicio),
                diaCobro = if (frecuencia == "SEMANAL") diaCobro else null,
            ),
            saltarDomingos = saltarDomingos && frecuencia == "DIARIO",
        )
    }

    val valida: Boolean get() = monto > 0.0 && tasa >= 0.0 && cuotas in 1..1000

    /**
     * Null when the table is empty.
     */
    val primera: LocalDate? get() = tabla.firstOrNull()?.let { CalculadoraPrestamo.aLocalDate(it.fechaVencimiento) }
    val ultima: LocalDate? get() = tabla.lastOrNull()?.let { CalculadoraPrestamo.aLocalDate(it.fechaVencimiento) }

    val cuotaNormal: Double get() = tabla.firstOrNull()?.let { CalculadoraPrestamo.redondear(it.capital + it.interes) } ?: 0.0
    val cuotaFinal: Double get() = tabla.lastOrNull()?.let { CalculadoraPrestamo.redondear(it.capital + it.interes) } ?: 0.0

    /** Nombre de la frecuencia, en plural o singular. */
    fun textoFrecuencia(plural: Boolean = true): String =
        if (plural) Frecuencias.plural(frecuencia) else Frecuencias.singular(frecuencia)

    /** Texto listo para copiar y mandar por mensajería. */
    fun texto(negocio: String, telefono: String = ""): String = buildString {
        if (negocio.isNotBlank()) appendLine("*${negocio.trim()}*")
        appendLine("Cotización de préstamo")
        appendLine()
        appendLine("Monto: *${dinero(monto)}*")
        appendLine("Interés: ${porcentaje(tasa)} (${dinero(resumen.totalInteres)})")
        appendLine("$cuotas cuotas ${textoFrecuencia()} de *${dinero(cuotaNormal)}*")
        // Both values are rounded to cents, so any differing last installment is shown.
        if (cuotaFinal != cuotaNormal) appendLine("(la última de ${dinero(cuotaFinal)})")
        appendLine("Total a pagar: *${dinero(resumen.totalAPagar)}*")
        primera?.let {
            append("Primera cuota: ${fecha(it)}")
            ultima?.let { u -> append("\nÚltima cuota: ${fecha(u)}") }
            appendLine()
        }
        if (saltarDomingos && frecuencia == "DIARIO") appendLine("No se cobra los domingos.")
        appendLine()
        // The closing line has no trailing newline. The phone is put on its own line only when
        // present.
        append("_Cotización informativa, sujeta a aprobación._")
        if (telefono.isNotBlank()) {
            appendLine()
            append("Tel. ${telefono.trim()}")
        }
    }

    companion object {
        private val fLarga = DateTimeFormatter.ofPattern("EEEE d 'de' MMMM yyyy", Locale("es", "DO"))

        /**
         * Locale.US fixes the separators: 1234.5 becomes "RD$ 1,234.50".
         */
        fun dinero(v: Double): String = "RD$ " + "%,.2f".format(Locale.US, v)

        /**
         * Trailing zeros are stripped: 12.50 gives "12.5 %" and 10.00 gives "10 %".
         */
        fun porcentaje(v: Double): String = "%.2f".format(Locale.US, v).trimEnd('0').trimEnd('.') + " %"

        /**
         * Capitalizes only the leading weekday name.
         */
        fun fecha(d: LocalDate): String = d.format(fLarga).replaceFirstChar { it.uppercase() }

        /**
         * Dada la cuota que el cliente puede pagar, el monto que aguanta:
         *     cuota = monto × (1 + %/100) / cuotas
         * Se despeja el monto y se redondea hacia abajo al múltiplo de
         * [redondeo] (si es mayor que 0).
         * @return monto exacto y monto redondeado hacia abajo.
         */
        fun montoParaCuota(cuota: Double, tasa: Double, cuotas: Int, redondeo: Double = 100.0): Pair<Double, Double> {
            // Example: cuota 500, tasa 20 and 10 cuotas give 5000 / 1.2 = 4166.67 exact, which
            // floors to 4100.
            val exacto = cuota * cuotas / (1.0 + tasa / 100.0)
            // A redondeo of 0 or less returns the exact amount.
            val monto = if (redondeo > 0) floor(exacto / redondeo) * redondeo else exacto
            return CalculadoraPrestamo.redondear(exacto) to CalculadoraPrestamo.redondear(monto)
        }
    }
}
