/*
 * Lays out the connectivity rows of an active license: the hours left to work offline, the time of
 * the last check read from a State, and the server address for super admins only.
 */
package com.dalsavel.prestamo.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import com.dalsavel.prestamo.data.Sesion
import com.dalsavel.prestamo.seguridad.EstadoLicencia
import com.dalsavel.prestamo.seguridad.Licencia
import com.dalsavel.prestamo.ui.theme.amarillo

private class LicenciaScreenFilasVerificacion (
    private val activa: EstadoLicencia.Activa,
    private val ultima: State<Long?>,
) {

    @Composable
    operator fun ColumnScope.invoke(){

        // Fewer than 24 remaining hours, for example 23, draws the value in amarillo.
        Fila(
            "Sin internet, puede trabajar",
            "${activa.horasSinConexionRestantes} h más",
            color = if (activa.horasSinConexionRestantes < 24) amarillo else Color.Unspecified
        )
        Fila(
            "Última verificación",
            ultima.value?.let { hora(it) } ?: "pendiente"
        )
        // Los super_admin ven también el endpoint al que llaman.
        if (Sesion.esSuperAdmin)
            Fila("Servidor", Licencia.direccionServidor() ?: "—", mono = true)
    }
}
