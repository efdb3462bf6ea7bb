package com.dalsavel.prestamo.data

/** Período de análisis de rendimiento. "Elegir fechas" usa un rango libre. */
enum class PeriodoRend(val etiqueta: String) { MES("Este mes"), TRES("3 meses"), SEIS("6 meses"), ANIO("Este año"), DOCE("12 meses"), RANGO("Elegir fechas") }
