/*
 * Draws the header of the license card: a large number and its caption in the given color, then a
 * line with the renewal or trial end date, and, when the license needs attention, a contact
 * message. It reads only the demo, grace, days-to-expiry and paid-until fields of the active
 * license.
 */
package com.dalsavel.prestamo.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.dalsavel.prestamo.seguridad.EstadoLicencia

private class LicenciaScreenTarjetaHeader (
    private val numero: String,
    private val color: Color,
    private val leyenda: String,
    private val activa: EstadoLicencia.Activa,
) {

    @Composable
    operator fun ColumnScope.invoke(){

        Column(
            Modifier
                .fillMaxWidth()
                .padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(numero, fontSize = 44.sp, fontWeight = FontWeight.Bold, color = color)
            Text(leyenda, style = MaterialTheme.typography.bodyMedium, color = color)
            Spacer(Modifier.height(8.dp))
            // Línea clara: cuándo toca renovar. En demo, cuándo termina la prueba.
            val cuando = if (activa.demo) "La prueba termina: "
                         else "Fecha de renovación: "
            // The prefix and the long date form one line, drawn in onSurface at 0.75 alpha.
            Text(
                "$cuando${fechaLarga(activa.pagadoHasta)}",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.75f),
            )
            // The warning shows for any trial, any license in grace, or one with five or fewer
            // days left; for example, 6 days outside grace shows nothing, while 5 days shows it.
            if (activa.demo || activa.enGracia || activa.diasParaVencer <= 5) {
                Spacer(Modifier.height(6.dp))
                // A trial asks the user to activate and notes that data is kept, while a paid
                // license asks them to renew to avoid blocking.
                val txt = if (activa.demo) {
                    "Contacte a su distribuidor para activar la suscripción. " +
                        "Sus datos se conservan."
                } else {
                    "Contacte a su distribuidor para renovar y evitar el bloqueo."
                }
                Text(txt, style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.SemiBold)
            }
        }
    }
}
