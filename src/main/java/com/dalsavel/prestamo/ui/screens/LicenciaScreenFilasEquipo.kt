/*
 * Lays out the device rows of an active license in a column: this device's name, then its number
 * from Licencia.idDispositivo prefixed with # (or a dash when null), then usage figures when a
 * limit is set.
 */
package com.dalsavel.prestamo.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.dalsavel.prestamo.seguridad.EstadoLicencia
import com.dalsavel.prestamo.seguridad.Licencia
import com.dalsavel.prestamo.ui.theme.amarillo

private class LicenciaScreenFilasEquipo (
    private val activa: EstadoLicencia.Activa,
) {

    @Composable
    operator fun ColumnScope.invoke(){

        Fila("Este equipo", activa.equipo.ifBlank { "—" })
        Fila("Número de equipo", Licencia.idDispositivo()?.let { "#$it" } ?: "—", mono = true)
        // A limit of zero or less hides both usage rows; a count of 3 of 3 uses amarillo.
        if (activa.limite > 0) {
            Fila(
                "Equipos en uso", "${activa.usados} de ${activa.limite}",
                color = if (activa.usados >= activa.limite) amarillo else Color.Unspecified
            )
            BarraUso(activa.usados, activa.limite)
        }
    }
}
