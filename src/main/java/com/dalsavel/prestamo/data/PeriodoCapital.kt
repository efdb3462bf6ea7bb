package com.dalsavel.prestamo.data

/** Periodo del capital. Incluye "Todo". */
enum class PeriodoCapital(val etiqueta: String) { MES("Este mes"), TRES("3 meses"), SEIS("6 meses"), DOCE("12 meses"), TODO("Todo") }
