package com.dalsavel.prestamo.data

/** Monto abonado en una fecha. */
data class PagoFecha(val fecha: Long, val monto: Double)
