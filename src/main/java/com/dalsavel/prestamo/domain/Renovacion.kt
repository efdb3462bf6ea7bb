/*
 * Builds a renewal plan that folds the previous balance into a new loan. The option chosen decides
 * whether a penalty applies and whether interest is also charged on the balance.
 */
package com.dalsavel.prestamo.domain

object Renovacion {
    fun calcular(
        montoNuevo: Double, interesPct: Double, saldo: Double,
        opcion: OpcionSaldo, penaPct: Double
    ): PlanRenovacion {
        val pena = if (opcion == OpcionSaldo.PENA_SOLO_ANTERIOR)
            CalculadoraPrestamo.redondear(saldo * penaPct / 100.0) else 0.0
        val baseInteres = if (opcion == OpcionSaldo.SUMAR_CON_INTERES_TOTAL) montoNuevo + saldo else montoNuevo
        val interes = CalculadoraPrestamo.redondear(baseInteres * interesPct / 100.0)
        val capital = CalculadoraPrestamo.redondear(montoNuevo + saldo + pena)
        // The rate is relative to the full capital. For example, 10000 new plus 2000 balance at
        // 20% on the total gives interest 2400, capital 12000 and rate 20.
        val tasa = if (capital > 0.0) interes / capital * 100.0 else 0.0
        return PlanRenovacion(montoNuevo, saldo, pena, interes, capital, tasa, CalculadoraPrestamo.redondear(capital + interes))
    }
}
