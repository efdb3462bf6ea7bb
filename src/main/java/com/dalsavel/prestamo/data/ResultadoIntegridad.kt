package com.dalsavel.prestamo.data

/** Resultado de una verificación de integridad. */
data class ResultadoIntegridad(
    val ok: Boolean,
    val total: Int,
    /** Id del primer registro con error; `null` si no hay errores. */
    val primerErrorId: Long?,
)
