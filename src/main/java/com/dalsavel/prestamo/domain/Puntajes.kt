/*
 * Scores a borrower from their payment history, then maps that score to a level and a suggested
 * interest rate. Both mappings use the good-payer threshold from Reglas and a fixed cutoff at 50.
 */
package com.dalsavel.prestamo.domain

import com.dalsavel.prestamo.data.Reglas

object Puntajes {

    fun calcular(h: DatosHistorial): Puntaje {
        if (h.vencidas == 0) {
            return Puntaje(50, listOf("Sin cuotas vencidas todavía" to "Puntaje neutro"))
        }
        // Integer math. For example, 7 of 10 on time gives pct 70 and base 63. Two closed loans
        // add 10 and one current arrear subtracts 5, for a score of 68.
        val pct = h.aTiempo * 100 / h.vencidas
        var valor = pct * 9 / 10                      // base: hasta 90 según puntualidad
        val bono = minOf(h.prestamosCerrados * 5, 10) // hasta +10 por cierres completos
        val castigo = minOf(h.atrasadasAhora * 5, 20) // hasta -20 por atrasos actuales
        valor = (valor + bono - castigo).coerceIn(0, 100)

        val detalle = mutableListOf(
            "Cuotas pagadas a tiempo" to "${h.aTiempo} de ${h.vencidas} ($pct%)"
        )
        if (bono > 0) detalle += "Préstamos pagados completos" to "+$bono"
        if (castigo > 0) detalle += "Cuotas atrasadas ahora" to "-$castigo"
        return Puntaje(valor, detalle)
    }

    /**
     * Uses the same thresholds as interesSugerido, so a level and its rate always match.
     */
    fun nivel(valor: Int, r: Reglas): String = when {
        valor >= r.puntajeBuenPagador -> "Buen pagador"
        valor >= 50 -> "Regular"
        else -> "Con atrasos"
    }

    /** Interés sugerido según el puntaje y los umbrales/tasas configurables. */
    fun interesSugerido(valor: Int, r: Reglas): Double = when {
        valor >= r.puntajeBuenPagador -> r.interesBuenPagador
        valor >= 50 -> r.interesRegular
        else -> r.interesConAtrasos
    }
}
