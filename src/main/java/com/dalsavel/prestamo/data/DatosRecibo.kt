package com.dalsavel.prestamo.data

/** datos de un recibo */
data class DatosRecibo(
    val numero: String,
    val fecha: String,
    val cliente: String,
    val cedula: String,
    val detalleCuota: String,
    val montoPagado: Double,
    val descuento: Double,
    val recargo: Double,
    val saldoRestante: Double,
    val cobrador: String?,
    val fechaMillis: Long = 0L,
    val desglose: List<Pair<String, Double>> = emptyList(),   // desglose por concepto
    val telefono: String = "",                                // teléfono del cliente
)
