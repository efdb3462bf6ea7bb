/*
 * Gates the access screen behind the first-time download of a business's data. On first
 * composition it asks the synchronizer whether that download is still needed, and either goes
 * straight to the access screen or runs sync passes. The phase value (REVISANDO, DESCARGANDO,
 * LISTO, ERROR) decides what is drawn: a spinner with a message, an error panel with a retry
 * button, or the access screen. The synchronizer's state flow is collected to show the pending
 * count, while the download loop reads its current value directly.
 */
package com.dalsavel.prestamo.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.dalsavel.prestamo.sync.Sincronizador
import com.dalsavel.prestamo.ui.theme.rojo

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Puerta de descarga de la primera instalación de un negocio.
 *
 * Si el teléfono todavía necesita la descarga inicial, la hace antes de mostrar
 * [AccesoScreen]; si no lo logra, muestra el error y deja reintentar.
 */
@Composable
fun PuertaAcceso(
) {
    // This scope is tied to the composition, so the retry button can start a suspend call from a
    // plain onClick, and that call is cancelled if this screen leaves the composition.
    val scope = rememberCoroutineScope()

    // Starts in REVISANDO, so the spinner reads "Preparando…" until the effect below has decided
    // which way to go.
    var fase by remember { mutableStateOf(Fase.REVISANDO) }
    // Set just before the phase becomes ERROR, and cleared at the start of each retry.
    var error by remember { mutableStateOf<String?>(null) }
    // Collected so the screen recomposes when the engine's esperando count changes during the
    // download.
    val estado by Sincronizador.estado.collectAsState()

    /**
     * Corre pasadas del sincronizador hasta que ya no haga falta la descarga
     * inicial, con un tope de intentos.
     *
     * Si [Sincronizador.sincronizar] devuelve `false`, se espera a que el motor
     * quede libre y se vuelve a revisar si todavía hace falta la primera descarga.
     */
    suspend fun descargar() {
        fase = Fase.DESCARGANDO
        // Only a pass that neither succeeds nor leaves the initial download unneeded uses up an
        // attempt, so after three such passes the loop gives up.
        val maximoIntentos = 3
        var intentos = 0
        while (intentos < maximoIntentos) {
            if (Sincronizador.sincronizar()) {
                fase = Fase.LISTO
                return
            }
            // There is no time limit here, so this waits for as long as the engine keeps reporting
            // enCurso.
            while (Sincronizador.estado.value.enCurso) delay(300)
            if (!Sincronizador.necesitaDescargaInicial()) {
                fase = Fase.LISTO
                return
            }
            intentos++
        }
        // Uses the engine's last error text when it has one, otherwise a generic message.
        error = Sincronizador.estado.value.error ?: "No se pudieron descargar los datos"
        fase = Fase.ERROR
    }

    // The Unit key runs this once each time the screen enters the composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        if (!Sincronizador.necesitaDescargaInicial()) {
            // La marca ya está puesta: no hay nada de qué esperar.
            fase = Fase.LISTO
        } else {
            descargar()
        }
    }

    // Once LISTO, only the access screen is drawn, and none of the panel below.
    if (fase == Fase.LISTO) {
        AccesoScreen()
        return
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(32.dp),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // LISTO has already returned above, so the else branch covers only REVISANDO and
            // DESCARGANDO.
            when (fase) {
                Fase.ERROR -> {
                    Text(
                        "No se pudo descargar",
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = androidx.compose.ui.text.font.FontWeight.Bold,
                    )
                    Text(
                        error ?: "",
                        color = rojo,
                        textAlign = TextAlign.Center,
                    )
                    Text(
                        "Este teléfono necesita internet la primera vez, para traer los usuarios " +
                            "y los datos del negocio.",
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Button(
                        onClick = {
                            scope.launch {
                                error = null
                                // descargar sets the phase to DESCARGANDO at once, so the error
                                // panel gives way to the spinner as soon as the retry starts.
                                descargar()
                            }
                        },
                        shape = RoundedCornerShape(14.dp),
                    ) { Text("Reintentar") }
                }
                else -> {
                    CircularProgressIndicator()
                    Text(
                        if (fase == Fase.REVISANDO) "Preparando…"
                        else "Descargando los datos del negocio…",
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = androidx.compose.ui.text.font.FontWeight.SemiBold,
                        textAlign = TextAlign.Center,
                    )
                    // Shown only while the engine reports a positive number of pending records.
                    if (estado.esperando > 0) {
                        Text(
                            "Organizando ${estado.esperando} registro(s)…",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }
    }
}
