package com.dalsavel.prestamo.data

import java.time.LocalDate

/** Cuota individual con sus montos. */
data class CuotaCredito(
    val numero: Int,           // número de la cuota en el préstamo
    val vence: LocalDate,
    val tipo: TipoCuota,
    val diasAtraso: Int,
    val monto: Double = 0.0,
    val pagado: Double = 0.0,  // abonado a esta cuota
)
