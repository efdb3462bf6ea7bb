package com.dalsavel.prestamo.seguridad

/** Estado de licencia expuesto a la UI. */
sealed class EstadoLicencia {
    object Cargando : EstadoLicencia()
    object NoVinculado : EstadoLicencia()
    /**
     * Day counts use floorDiv, so 1 ms past pagadoHasta gives diasParaVencer -1, not 0.
     * diasDeGracia adds 1, so 12 hours of grace left reads as 1 day.
     */
    data class Activa(
        val horasSinConexionRestantes: Long,
        val ahoraServidor: Long,
        val pagadoHasta: Long,
        val graciaHasta: Long,
        val negocio: String,
        val cliente: String,
        val responsable: String = "",
        val equipo: String = "",
        val usados: Int = 0,
        val limite: Int = 0,
        val renovacionAuto: Boolean = false,
        val demo: Boolean = false,
        // 1 = un solo admin (no se puede agregar otro).
        val limiteAdmins: Int = 1,
        // Flag superusuario del cliente.
        val superUsuario: Boolean = true
    ) : EstadoLicencia() {
        /** true si la hora del servidor ya pasó la fecha pagada. */
        val enGracia: Boolean get() = ahoraServidor > pagadoHasta
        /** Días hasta el vencimiento del plan (negativo si ya se pasó). */
        val diasParaVencer: Long get() =
            Math.floorDiv(pagadoHasta - ahoraServidor, 24L * 60 * 60 * 1000)
        /** Días restantes de gracia, contando el día en curso. */
        val diasDeGracia: Long get() =
            Math.floorDiv(graciaHasta - ahoraServidor, 24L * 60 * 60 * 1000) + 1
    }
    /**
     * dispositivoId may be null here, unlike in ResultadoVinculo.
     */
    data class Bloqueada(
        val motivo: Motivo,
        val dispositivoId: Long?
    ) : EstadoLicencia()
}
