package com.dalsavel.prestamo.data

/**
 * Cuota a cobrar, con datos del préstamo y del cliente.
 *
 * @property cuotaId Identificador de la cuota.
 * @property prestamoId Identificador del préstamo asociado.
 * @property numero Número de cuota dentro del préstamo.
 * @property fechaVencimiento Fecha de vencimiento de la cuota.
 * @property capital Capital de la cuota.
 * @property interes Interés de la cuota.
 * @property recargo Recargo de la cuota.
 * @property montoPagado Monto pagado en la cuota.
 * @property estado Estado de la cuota.
 * @property nombres Nombres del cliente del préstamo.
 * @property apellidos Apellidos del cliente del préstamo.
 * @property telefono Teléfono del cliente, o `null` si no lo tiene.
 */
data class CobroItem(
    val cuotaId: Long,
    val prestamoId: Long,
    val numero: Int,
    val fechaVencimiento: Long,
    val capital: Double,
    val interes: Double,
    val recargo: Double,
    val montoPagado: Double,
    val estado: String,
    val nombres: String,
    val apellidos: String,
    val telefono: String?,
)
