/*
 * Renders the full-screen lock view for a blocked license, laid out as a terminal window whose
 * rows read like log lines built from the reason's code, title and detail. While the screen is
 * composed, an effect asks Licencia to renew every 10 seconds, and a retry button asks on demand.
 * The button toggles a local verificando flag that disables it and changes the status line and
 * label. The "verificado" row reads the last check time from Licencia.ultimaVerificacion as
 * Compose state, so each new value redraws it. Three private helpers draw the window dots, the
 * command lines and the dotted key/value rows.
 */
package com.dalsavel.prestamo.ui.screens

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Lock
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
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
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.dalsavel.prestamo.seguridad.EstadoLicencia
import com.dalsavel.prestamo.seguridad.Licencia
import com.dalsavel.prestamo.seguridad.Motivo

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Lenguaje de terminal: fondo casi negro, monoespaciada, verde "log" y ámbar
// de alerta.
private val FONDO_A = Color(0xFF070B10)
private val FONDO_B = Color(0xFF0E1622)
private val TERMINAL = Color(0xFF0A0F16)
private val VERDE = Color(0xFF3DDC97)
private val AMBAR = Color(0xFFFFB547)
private val ROJO = Color(0xFFFF5F57)
private val GRIS = Color(0xFF8A96A8)
private val BLANCO = Color(0xFFE6EDF3)

/**
 * One shared formatter for the verification time, giving day/month/year with 24-hour time and
 * seconds; DateTimeFormatter is immutable, so a single top-level instance can serve every
 * recomposition.
 */
private val formatoHora =
    DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss")

/**
 * Pantalla de bloqueo estilo terminal: cada fila es como una línea de log.
 */
@Composable
fun BloqueoScreen(estado: EstadoLicencia.Bloqueada) {
    // The scope is bound to this composition, so a retry launched from the button is cancelled if
    // the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Null until a first verification exists, in which case the row shows "pendiente"; every new
    // emission recomposes the screen.
    val ultimaVerificacion by Licencia.ultimaVerificacion.collectAsState()
    // Lives only while the screen is composed and starts false again whenever the screen is shown
    // anew.
    var verificando by remember { mutableStateOf(false) }

    // Mientras la pantalla se muestra se renueva cada 10 segundos; al activarse la licencia,
    // la navegación deja esta pantalla y el efecto se cancela.
    LaunchedEffect(Unit) {
        // The delay comes before the call, so the first automatic renewal happens 10 seconds after
        // the screen appears, not at once; the Unit key keeps the loop from restarting on
        // recomposition.
        while (true) {
            delay(10_000)
            Licencia.renovar()
        }
    }

    // Cursor parpadeando al final de la última línea.
    val infinito = rememberInfiniteTransition(label = "cursor")
    // Alpha goes from 1 to 0 over 600 ms and back in reverse, so the cursor fades fully out and in
    // once every 1.2 seconds.
    val parpadeo by infinito.animateFloat(
        initialValue = 1f,
        targetValue = 0f,
        animationSpec = infiniteRepeatable(
            animation = tween(600),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "parpadeo",
    )

    val motivo = estado.motivo
    // This single flag picks the headline, the estado value and its colour, the extra "datos" row
    // and the footer text.
    val terminoDemo = motivo == Motivo.DEMO_TERMINADA

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(FONDO_A, FONDO_B))),
    ) {
        // The system-bar insets are applied before verticalScroll so the scroll area stays clear
        // of the bars, while the padding after it is applied inside the scrolled content.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp, vertical = 32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            // Candado con aura ámbar.
            Box(
                modifier = Modifier
                    .size(76.dp)
                    .clip(CircleShape)
                    .background(AMBAR.copy(alpha = 0.12f)),
                contentAlignment = Alignment.Center,
            ) {
                // The icon is decorative, so it carries no content description.
                Icon(
                    Icons.Rounded.Lock,
                    contentDescription = null,
                    modifier = Modifier.size(38.dp),
                    tint = AMBAR,
                )
            }

            Text(
                text = "CONTACTAR API",
                color = AMBAR,
                fontFamily = FontFamily.Monospace,
                fontWeight = FontWeight.Bold,
                fontSize = 15.sp,
                letterSpacing = 5.sp,
            )
            // Headline chosen by whether the demo ended; every other reason gets the generic
            // contact message.
            Text(
                text = if (terminoDemo) "Su período de prueba terminó"
                       else "Póngase en contacto con su distribuidor",
                color = BLANCO,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.headlineSmall,
            )
            // Longer explanation supplied by the reason itself, shown in grey under the headline.
            Text(
                text = motivo.detalle,
                color = GRIS,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium,
            )

            // Panel tipo terminal.
            Surface(
                shape = RoundedCornerShape(16.dp),
                color = TERMINAL,
                border = BorderStroke(1.dp, VERDE.copy(alpha = 0.30f)),
                modifier = Modifier.fillMaxWidth(),
            ) {
                // Rows inside the panel are spaced 6 dp apart, tighter than the 18 dp used by the
                // outer column.
                Column(modifier = Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Red, amber and green dots followed by a title, imitating a terminal window's
                    // title bar.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Punto(ROJO)
                        Spacer(Modifier.width(6.dp))
                        Punto(AMBAR)
                        Spacer(Modifier.width(6.dp))
                        Punto(VERDE)
                        Spacer(Modifier.width(12.dp))
                        Text("ipp — licencia", color = GRIS, fontFamily = FontFamily.Monospace, fontSize = 12.sp)
                    }
                    Spacer(Modifier.height(6.dp))
                    LineaCodigo("$ ipp --verificar-licencia", VERDE)
                    // With DEMO_TERMINADA the row reads "PRUEBA TERMINADA" in amber; with any
                    // other reason it reads "BLOQUEADO" in red.
                    Par("estado", if (terminoDemo) "PRUEBA TERMINADA" else "BLOQUEADO", if (terminoDemo) AMBAR else ROJO)
                    Par("código", motivo.codigo, AMBAR)
                    Par("motivo", motivo.titulo, BLANCO)
                    // A device id of 42 shows as "#42"; a null id shows an em dash.
                    Par("equipo", estado.dispositivoId?.let { "#$it" } ?: "—", BLANCO)
                    // En la demo terminada se indica que los datos quedan guardados.
                    if (terminoDemo) Par("datos", "guardados", VERDE)
                    Par(
                        "verificado",
                        ultimaVerificacion?.let {
                            // The stored value is treated as epoch milliseconds and shown in the
                            // device's current time zone.
                            Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault()).format(formatoHora)
                        } ?: "pendiente",
                        BLANCO,
                    )
                    Spacer(Modifier.height(4.dp))
                    // The status line and the blinking cursor share a Row, so the cursor sits
                    // right after the text whichever message is shown.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        LineaCodigo(
                            if (verificando) "> consultando al servidor" else "> esperando respuesta del servidor",
                            VERDE,
                        )
                        // Only this glyph takes the animated alpha; the status text beside it
                        // stays fully visible.
                        Text(
                            " ▍",
                            color = VERDE,
                            fontFamily = FontFamily.Monospace,
                            fontSize = 13.sp,
                            modifier = Modifier.alpha(parpadeo),
                        )
                    }
                }
            }

            // Footer text repeats the 10-second interval used by the effect above, so changing the
            // delay means changing both strings too.
            Text(
                text = if (terminoDemo)
                    "Póngase en contacto con su distribuidor para activar la suscripción. Se verifica automáticamente cada 10 segundos: al activarla, la aplicación se abrirá sola."
                else
                    "Se verifica automáticamente cada 10 segundos. Cuando el servicio se reactive, la aplicación se abrirá sola.",
                color = GRIS,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodySmall,
            )

            OutlinedButton(
                onClick = {
                    scope.launch {
                        verificando = true
                        Licencia.renovar()
                        verificando = false
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp),
                enabled = !verificando,
                shape = RoundedCornerShape(12.dp),
                border = BorderStroke(1.dp, VERDE.copy(alpha = 0.60f)),
                colors = ButtonDefaults.outlinedButtonColors(contentColor = VERDE),
            ) {
                Text(
                    if (verificando) "Verificando…" else "Reintentar ahora",
                    fontFamily = FontFamily.Monospace,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
    }
}

@Composable
private fun Punto(color: Color) {
    // Solid 10 dp circle in the given colour, used for the title-bar dots.
    Box(modifier = Modifier.size(10.dp).clip(CircleShape).background(color))
}

@Composable
private fun LineaCodigo(texto: String, color: Color) {
    // Monospaced 13 sp line used for the command and the status line.
    Text(texto, color = color, fontFamily = FontFamily.Monospace, fontSize = 13.sp)
}

@Composable
private fun Par(clave: String, valor: String, color: Color) {
    Row {
        // The key is padded with dots to 11 characters and framed by two leading spaces and one
        // trailing space: "estado" becomes "  estado..... " and "verificado" gets a single dot, so
        // with the monospaced font the values line up; keys of 11 or more characters are not
        // padded.
        Text(
            "  ${clave.padEnd(11, '.')} ",
            color = GRIS,
            fontFamily = FontFamily.Monospace,
            fontSize = 13.sp,
        )
        // Value in the caller's colour and semibold, set apart from the grey key.
        Text(
            valor,
            color = color,
            fontFamily = FontFamily.Monospace,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}
