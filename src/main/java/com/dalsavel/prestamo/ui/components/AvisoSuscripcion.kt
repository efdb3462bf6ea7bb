package com.dalsavel.prestamo.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.dalsavel.prestamo.data.Sesion
import com.dalsavel.prestamo.seguridad.EstadoLicencia
import com.dalsavel.prestamo.seguridad.Licencia
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

private val formato = DateTimeFormatter.ofPattern("dd/MM/yyyy")
/**
 * Uses the device time zone, so the date shown for pagadoHasta can differ between devices.
 */
private fun fecha(ms: Long): String =
    Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault()).format(formato)

/**
 * Aviso de vencimiento: se muestra UNA vez por cada apertura de la app (memoria del
 * proceso, no persiste entre aperturas). Tres casos:
 *  - Período de prueba (demo): Admin siempre; el resto solo cuando quedan 2 días o menos.
 *  - En período de gracia (ya venció): todos los usuarios.
 *  - Activo y próximo a vencer: solo Admin, cuando quedan de 0 a 5 días.
 */
@Composable
fun AvisoSuscripcion() {
    val estado by Licencia.estado.collectAsState()
    // Only an active licence can produce a notice; any other state shows nothing.
    val activa = estado as? EstadoLicencia.Activa ?: return

    // Starts from the process-wide flag, so once dismissed, later compositions open closed instead
    // of showing the dialog again.
    var abierto by remember { mutableStateOf(!AvisoVisto.mostrado) }
    if (!abierto) return

    // Dos contextos distintos: período de PRUEBA (demo) vs suscripción vencida (gracia).
    val esPrueba = activa.demo
    // La prueba la ve el Admin siempre y el resto en los últimos 2 días; la vencida,
    // todos. El aviso de renovación próxima: solo Admin, 5 días antes.
    val (titulo, texto) = when {
        // Order matters: the trial branches come first, so a demo licence never reaches the grace
        // or renewal messages.
        esPrueba && (Sesion.esAdmin || activa.diasParaVencer <= 2) -> {
            // Zero or negative days both read as "ends today".
            val msg = if (activa.diasParaVencer <= 0)
                "La prueba termina hoy (${fecha(activa.pagadoHasta)}). "
            else
                "Quedan ${activa.diasParaVencer} día(s) de prueba, hasta el ${fecha(activa.pagadoHasta)}. "
            "Período de prueba" to msg +
                "Para seguir usando la aplicación después, póngase en contacto con su distribuidor. " +
                "Todo lo que registre se conserva al activar la suscripción."
        }
        // A non-admin user with more than 2 trial days gets no dialog.
        esPrueba -> return
        activa.enGracia -> "Suscripción vencida" to
            ("La suscripción venció el ${fecha(activa.pagadoHasta)}. Quedan ${activa.diasDeGracia} " +
             "día(s) de gracia. Póngase en contacto con su distribuidor para renovar; después de esa " +
             "fecha la aplicación se bloqueará.")
        // Negative days are excluded, and non-admin users never see this notice; 6 days or more
        // shows nothing.
        activa.diasParaVencer in 0..5 && Sesion.esAdmin -> "Renovación próxima" to
            ("La suscripción vence el ${fecha(activa.pagadoHasta)} (en ${activa.diasParaVencer} " +
             "día(s)). Renueve a tiempo para evitar interrupciones.")
        else -> return
    }

    // The flag is set only on dismissal; the early returns leave it false, so a notice can still
    // appear later in the same process once its condition holds.
    fun cerrar() { AvisoVisto.mostrado = true; abierto = false }
    AlertDialog(
        onDismissRequest = { cerrar() },
        confirmButton = { Button({ cerrar() }) { Text("Entendido") } },
        icon = { Icon(Icons.Default.Info, contentDescription = null) },
        title = { Text(titulo) },
        text = { Text(texto) },
    )
}
