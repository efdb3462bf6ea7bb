package com.dalsavel.prestamo.ui.agente

/** Portafolio del agente: saldos, clientes, comisiones, pagos, solicitudes y planes. */
data class DatosAgente(
    val codigo: String,
    val nombre: String,
    val porcentaje: Double,
    val ganado: Double,
    val pagado: Double,
    val pendiente: Double,
    val clientes: List<AgCliente>,
    val comisiones: List<AgComision>,
    val pagos: List<AgPago>,
    val solicitudes: List<AgSolicitud>,
    val actualizado: Long,
    val planes: List<AgPlan> = emptyList(),
)
