package com.dalsavel.prestamo.domain

/**
 * Resultado de verificar un carné.
 *
 * - [veredicto] indica si el carné es auténtico, falso, o no se pudo
 *   determinar.
 * - [campos] son los datos que trae el carné.
 * - [emitidoPor]: el nombre del negocio que dice haber emitido el carné, o
 *   null si no se pudo identificar.
 */
data class ResultadoVerificacion(
    val veredicto: Veredicto,
    val campos: Map<String, String>,
    val emitidoPor: String?,
)
