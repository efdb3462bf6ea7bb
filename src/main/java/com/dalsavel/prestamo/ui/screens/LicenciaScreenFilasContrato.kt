/*
 * Lays out the contract rows of an active license in a column. The business, holder and client
 * code rows show a dash when the value is blank. These are followed by the license type and by
 * date rows that differ between a trial and a paid subscription.
 */
package com.dalsavel.prestamo.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.dalsavel.prestamo.seguridad.EstadoLicencia

private class LicenciaScreenFilasContrato (
    private val activa: EstadoLicencia.Activa,
) {

    @Composable
    operator fun ColumnScope.invoke(){

        Fila("Negocio", activa.negocio.ifBlank { "—" })
        Fila("A nombre de", activa.responsable.ifBlank { "—" })
        Fila("Código de cliente", activa.cliente.ifBlank { "—" }, mono = true)
        Fila(
            "Tipo",
            if (activa.demo) "Período de prueba" else "Suscripción pagada",
            color = if (activa.demo) Morado else Color.Unspecified
        )
        // A trial shows only its end date, while a paid license adds renewal, grace end and
        // auto-renewal rows.
        if (activa.demo) {
            Fila("Fin de la prueba", fecha(activa.pagadoHasta))
        } else {
            Fila("Fecha de renovación", fecha(activa.pagadoHasta))
            Fila("Fin de la gracia", fecha(activa.graciaHasta))
            Fila("Renovación automática", if (activa.renovacionAuto) "Activada" else "No")
        }
    }
}
