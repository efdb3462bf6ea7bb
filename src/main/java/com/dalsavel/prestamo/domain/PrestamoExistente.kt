/*
 * Turns the figures for a loan that already existed into loan terms, and keeps its earlier
 * payments as text. partes splits today's debt into capital and a rate, and inicioPara steps back
 * one period from the next due date. aJson writes earlier payments as a compact JSON array, deJson
 * reads them back, and resumen turns them into one line of text. An absent date is written as 0
 * and read back as null, so the two JSON methods round-trip.
 */
package com.dalsavel.prestamo.domain

import java.time.LocalDate
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Lógica pura de préstamos existentes y de pagos anteriores.
 */
object PrestamoExistente {

    data class Partes(
        val capital: Double,
        val tasa: Double
    )

    /** Descompone "cuánto me deben hoy" y "cuánto ganaría" en capital + tasa. */
    fun partes(debeHoy: Double, ganancia: Double?): Partes {
        /**
         * The gain is clamped to between zero and the debt, so capital is never negative. For
         * example, debeHoy 12000 with ganancia 2000 gives capital 10000 and tasa 20.0.
         */
        val g = (ganancia ?: 0.0).coerceIn(0.0, debeHoy)
        val capital = CalculadoraPrestamo.redondear(debeHoy - g)
        /**
         * A zero capital gives rate 0 instead of dividing by zero.
         */
        val tasa = if (capital > 0.0) g / capital * 100.0 else 0.0
        return Partes(capital, tasa)
    }

    /**
     * Fecha de inicio del ciclo en curso: un período de la frecuencia antes
     * de la próxima cuota.
     */
    fun inicioPara(proxima: LocalDate, frecuencia: String): LocalDate = when (frecuencia) {
        "SEMANAL" -> proxima.minusWeeks(1)
        "CADA15" -> proxima.minusDays(15)
        "MENSUAL" -> proxima.minusMonths(1)
        else -> proxima.minusDays(1)
    }

    data class PagoAnterior(
        val monto: Double,
        val fecha: Long?
    )

    /**
     * An empty list gives null, not "[]".
     */
    fun aJson(lista: List<PagoAnterior>): String? {
        if (lista.isEmpty()) return null
        val arr = JSONArray()
        lista.forEach { arr.put(JSONObject().put("m", it.monto).put("f", it.fecha ?: 0L)) }
        return arr.toString()
    }

    fun deJson(texto: String?): List<PagoAnterior> {
        if (texto.isNullOrBlank()) return emptyList()
        return try {
            val arr = JSONArray(texto)
            (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                // 0 means no date, matching what aJson writes for a null fecha.
                val f = o.optLong("f", 0L)
                PagoAnterior(
                    o.optDouble("m", 0.0),
                    fecha = if (f > 0L) f else null
                )
            }
        } catch (_: Exception) {
            // Any malformed text yields no payments instead of an error.
            emptyList()
        }
    }

    fun resumen(lista: List<PagoAnterior>): String {
        if (lista.isEmpty()) return ""
        fun monto(v: Double) = "RD$ " + "%,.2f".format(Locale.US, v)
        val total = lista.sumOf { it.monto }
        // True when every payment has the same amount, so one amount can be shown with its
        // multiple.
        val iguales = lista.map { it.monto }.distinct().size == 1
        return when {
            lista.size == 1 -> "1 pago de ${monto(total)}"
            iguales -> "${lista.size} pagos de ${monto(lista[0].monto)} = ${monto(total)}"
            else -> "${lista.size} pagos · total ${monto(total)}"
        }
    }

    const val ORIGEN = "EXISTENTE"
}
