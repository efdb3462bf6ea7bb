package com.dalsavel.prestamo.data

/** Tipos de movimiento del libro contable. */
object TipoMov {
    /**
     * These are plain strings rather than an enum, so any string can reach nombre and be compared
     * against these values.
     */
    const val APORTE = "APORTE"
    const val RETIRO = "RETIRO"
    const val PRESTAMO = "PRESTAMO"
    const val COBRO_CAPITAL = "COBRO_CAPITAL"
    const val COBRO_GANANCIA = "COBRO_GANANCIA"
    const val GASTO = "GASTO"
    const val RETIRO_GANANCIA = "RETIRO_GANANCIA"
    const val AJUSTE = "AJUSTE"
    const val ANULACION = "ANULACION"
    const val PERDIDA = "PERDIDA"
    const val TRASLADO_ENTRADA = "TRASLADO_ENTRADA" // préstamo recibido de otro capital
    const val TRASLADO_SALIDA = "TRASLADO_SALIDA"   // préstamo pasado a otro capital
    /** Préstamo que YA EXISTÍA antes de crear el capital. */
    const val CARTERA = "CARTERA"
    const val REVERSO_CAPITAL = "REVERSO_CAPITAL"
    const val REVERSO_GANANCIA = "REVERSO_GANANCIA"
    const val CIERRE = "CIERRE" // al eliminar un capital
    const val CAMBIO_MODO = "CAMBIO_MODO"
    /** Ganancia generada que se pasa al capital. */
    const val PASAR_GANANCIA = "PASAR_GANANCIA"

    /**
     * A type with no branch here falls back to its raw code as the label instead of failing. Any
     * new constant needs its own branch to get readable text.
     */
    fun nombre(t: String): String = when (t) {
        APORTE -> "Aporte de capital"
        RETIRO -> "Retiro de capital"
        PRESTAMO -> "Préstamo entregado"
        COBRO_CAPITAL -> "Cobro · capital"
        COBRO_GANANCIA -> "Cobro · ganancia"
        GASTO -> "Gasto"
        RETIRO_GANANCIA -> "Retiro de ganancia"
        AJUSTE -> "Ajuste"
        ANULACION -> "Préstamo anulado (vuelve al capital)"
        PERDIDA -> "Préstamo incobrable (pérdida)"
        TRASLADO_ENTRADA -> "Préstamo recibido de otro capital"
        TRASLADO_SALIDA -> "Préstamo pasado a otro capital"
        CARTERA -> "Préstamo que ya existía"
        REVERSO_CAPITAL -> "Pago revertido · capital"
        REVERSO_GANANCIA -> "Pago revertido · ganancia"
        CIERRE -> "Capital eliminado"
        CAMBIO_MODO -> "Cambio de modo"
        PASAR_GANANCIA -> "Ganancia pasada al capital"
        else -> t
    }
}
