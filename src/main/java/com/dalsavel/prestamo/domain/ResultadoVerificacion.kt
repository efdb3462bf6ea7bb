package com.dalsavel.prestamo.domain

/**
 * Resultado de verificar un recibo.
 *
 * - [veredicto] indica si el recibo es auténtico, falso, o no se pudo
 *   determinar.
 * - [campos] son los datos que trae el recibo.
 * - [emitidoPor]: el nombre del negocio que dice haber emitido el recibo, o
 *   null si no se pudo identificar.
 */
data class ResultadoVerificacion(
    val veredicto: Veredicto,
    val campos: Map<String, String>,
    val emitidoPor: String?,
)
