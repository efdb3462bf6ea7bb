package com.dalsavel.prestamo.data

import com.dalsavel.prestamo.domain.CalculadoraPrestamo
import kotlin.math.min

/** Reglas que gobiernan las acciones (activar, renovar, puntaje). */
data class Reglas(
    val minPagadoParaRenovar: Double = 50.0,
    val penaRenovacion: Double = 10.0,
    val puntajeBuenPagador: Int = 80,
    // % de interés al renovar, según el puntaje del cliente.
    val interesBuenPagador: Double = 15.0,
    val interesRegular: Double = 20.0,
    val interesConAtrasos: Double = 25.0,
    // % de descuento sobre el interés de la cuota.
    val descuentoPagoTotal: Double = 0.0,
    val toleranciaCierre: Double = 50.0,
)

/** Descuento de una cuota con el % global sobre su interés, sin pasar de su saldo. 0% = ninguno. */
fun descuentoCuota(c: Cuota, pct: Double): Double =
    min(
        CalculadoraPrestamo.redondear(c.capital + c.interes + c.recargo - c.montoPagado),
        CalculadoraPrestamo.redondear(c.interes * pct / 100.0),
    )
