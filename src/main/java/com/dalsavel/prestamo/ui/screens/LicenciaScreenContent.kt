/*
 * Renders the subscription screen from state that the caller owns. Non-admins see only a notice.
 * For admins, an Activa state adds a coloured expiry card and info cards, while any other state
 * goes straight to the sync card and the verify button. The verify button runs Licencia.renovar in
 * the passed scope and flips verificando around that call, so the button disables and relabels
 * while it runs. Super-admins also get an unlink card that shows the shared error text and raises
 * confirmar.
 */
package com.dalsavel.prestamo.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalsavel.prestamo.data.Sesion
import com.dalsavel.prestamo.seguridad.EstadoLicencia
import com.dalsavel.prestamo.seguridad.Licencia
import com.dalsavel.prestamo.ui.components.TarjetaSincronizacion
import com.dalsavel.prestamo.ui.theme.amarillo
import com.dalsavel.prestamo.ui.theme.rojo
import com.dalsavel.prestamo.ui.theme.verde

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun LicenciaScreenContent(
    padding: PaddingValues,
    estado: State<EstadoLicencia>,
    scope: CoroutineScope,
    ultima: State<Long>,
    verificando: MutableState<Boolean>,
    error: MutableState<String>,
    confirmar: MutableState<Boolean>
) {
    // The early return stops this function, so nothing below it is composed for non-admins,
    // including the verify button.
    if (!Sesion.esAdmin) {
        Box(
            Modifier.padding(padding).fillMaxSize().padding(24.dp),
            contentAlignment = Alignment.Center
        ) {
            Text("Solo el administrador puede ver la suscripción.")
        }
        return
    }
    // The safe cast gives null for any state other than Activa, which hides the whole expiry
    // section.
    val activa = estado.value as? EstadoLicencia.Activa
    Column(
        Modifier.padding(padding).fillMaxSize().verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        if (activa != null) {
            // número destacado, texto y color del aviso de vencimiento
            val (numero, texto, color) = if (activa.demo) {
                Triple(
                    if (activa.diasParaVencer > 0L) activa.diasParaVencer.toString() else "Hoy",
                    if (activa.diasParaVencer <= 0L) "termina el período de prueba" else "día(s) de prueba",
                    if (activa.diasParaVencer <= 2L) amarillo else Morado
                )
            } else if (activa.enGracia) {
                Triple(
                    activa.diasDeGracia.toString(),
                    "día(s) de gracia · la suscripción venció el " + fecha(activa.pagadoHasta),
                    rojo
                )
            } else if (activa.diasParaVencer == 0L) {
                Triple("Hoy", "vence la suscripción", amarillo)
            } else {
                Triple(
                    activa.diasParaVencer.toString(),
                    "día(s) para renovar",
                    if (activa.diasParaVencer <= 5L) amarillo else verde
                )
            }
            Card(
                shape = RoundedCornerShape(18.dp),
                colors = CardDefaults.cardColors(containerColor = color.copy(alpha = 0.1f)),
                border = BorderStroke(1.dp, color.copy(alpha = 0.35f))
            ) {
                Column(
                    Modifier.fillMaxWidth().padding(20.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Text(numero, color = color, fontSize = 40.sp, fontWeight = FontWeight.Bold)
                    Text(texto)
                    // This card shows the paid-until line only outside trials, while the
                    // Suscripción card below shows it in both cases.
                    if (!activa.demo) {
                        Text("Pagada hasta el ${fecha(activa.pagadoHasta)}", fontSize = 12.sp)
                    }
                }
            }
            Tarjeta("Suscripción") {
                Text(if (activa.demo) "Período de prueba" else "Suscripción activa")
                Text("Pagada hasta: ${fecha(activa.pagadoHasta)}", fontSize = 13.sp)
            }
            Tarjeta("Equipos") {
                Text(if (activa.demo) "Equipo en período de prueba" else "Equipo vinculado a la suscripción")
            }
            Tarjeta("Conexión") {
                Text(
                    if (ultima.value > 0L) "Última verificación: ${fecha(ultima.value)}"
                    else "Sin verificar todavía",
                    fontSize = 13.sp
                )
            }
        }
        TarjetaSincronizacion()
        OutlinedButton(
            onClick = {
                scope.launch {
                    verificando.value = true
                    // runCatching swallows any failure, so a failed renewal still resets
                    // verificando and shows no error.
                    runCatching { Licencia.renovar() }
                    verificando.value = false
                }
            },
            modifier = Modifier.fillMaxWidth().height(50.dp),
            enabled = !verificando.value,
            shape = RoundedCornerShape(14.dp)
        ) {
            Text(if (verificando.value) "Verificando…" else "Verificar ahora")
        }
        // This card appears whether or not the state is Activa.
        if (Sesion.esSuperAdmin) {
            Tarjeta("Desvincular este equipo") {
                Text("Libera la licencia de este equipo para usarla en otro.", fontSize = 13.sp)
                // The error row appears only when error holds text.
                if (error.value.isNotEmpty()) {
                    Text(error.value, color = rojo, fontSize = 12.sp)
                }
                OutlinedButton(onClick = {
                    error.value = ""
                    confirmar.value = true
                }) {
                    Text("Desvincular")
                }
            }
        }
        // Leaves a bottom gap so the last item does not sit flush against the end of the scroll
        // area.
        Spacer(Modifier.height(24.dp))
    }
}
