package com.dalsavel.prestamo.exportar

/**
 * Identificadores de estilo de celda.
 */
object Estilo {
    /**
     * Cells store only this number. Celda defaults to NORMAL, Hoja.texto to TEXTO and Hoja.numero
     * to DINERO, so each value must stay distinct.
     */
    const val NORMAL = 0
    const val ENCABEZADO = 1   // encabezado de tabla
    const val TEXTO = 2
    const val DINERO = 3
    const val NEGRITA = 4
    const val TITULO = 5       // título grande
    const val PEQUENO = 6
    const val ENLACE = 7

    // Hero de KPIs integrado
    const val TARJETA_VERDE = 8  // valor grande con color sólido
    const val TARJETA_NARANJA = 9
    const val TARJETA_ROJA = 10
    const val ETIQUETA_VERDE = 11 // etiqueta que sólo colorea el texto
    const val ETIQUETA_NARANJA = 12
    const val ETIQUETA_ROJA = 13
    const val ETIQUETA_GRIS = 14

    const val ENTERO = 15       // números enteros (cuotas)
    const val CENTRO = 16       // texto centrado (estados)
    const val DINERO_NEGRITA = 17 // saldo a favor / en contra

    // Cajas del dashboard (miniescena), con título y valor dentro
    const val KPI_TITULO = 18
    const val KPI_VALOR = 19
}
