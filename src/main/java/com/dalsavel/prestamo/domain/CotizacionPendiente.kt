package com.dalsavel.prestamo.domain

/** El plan de la calculadora que queda pendiente para crear el préstamo. */
object CotizacionPendiente {
    var actual: Cotizacion? = null
}
