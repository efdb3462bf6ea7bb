package com.dalsavel.prestamo.data

/**
 * Resultados que ese cobrador tiene en su zona, para el panel admin: lo
 * cobrado, y de su cartera (los de su zona) cuántos están al día y
 * cuántos tienen atraso.
 */
data class FilaCobrador(
    val usuarioId: Long,
    val nombre: String,
    val zonaNombre: String?,
    val cobrado: Double,
    val cuotasCobradas: Int,
    val clientesZona: Int,
    val clientesAtrasados: Int,
    val cierresRevision: Int
) {
    /**
     * Clamped so more atrasados than zona clients gives 0, never negative.
     */
    val clientesAlDia: Int get() = (clientesZona - clientesAtrasados).coerceAtLeast(0)
    /**
     * An empty zone gives 0.0; 3 of 4 gives 75.0.
     */
    val porcentajeAlDia: Double
        get() = if (clientesZona == 0) 0.0 else clientesAlDia * 100.0 / clientesZona
}
