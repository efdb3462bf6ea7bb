/*
 * Plain holder summarizing one loan's repayment progress, balance and instalments.
 */
package com.dalsavel.prestamo.data

data class PrestamoActivo(
    val id: Long,
    val montoOriginal: Double,
    val saldo: Double,
    val porcentajePagado: Double,
    val cuotasPagadas: Int,
    val cuotasTotal: Int
)
