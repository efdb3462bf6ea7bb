/*
 * Renders the license screen, the card, row and usage-bar pieces it is built from, and helpers
 * that format epoch milliseconds as dates in the device's time zone. LicenciaScreen collects the
 * license state and the last-verification time from Licencia flows. It keeps the busy, error and
 * confirm flags in remembered holders and hands them to LicenciaScreenContent, which reads and
 * writes the same holders. When confirmar becomes true, a super admin gets the unlink dialog.
 * Confirming launches desvincularLicencia with those same holders, so its outcome shows back on
 * the screen.
 */
package com.dalsavel.prestamo.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.LinkOff
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.WarningAmber
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.dalsavel.prestamo.data.Sesion
import com.dalsavel.prestamo.seguridad.Licencia
import com.dalsavel.prestamo.ui.theme.Amarillo
import com.dalsavel.prestamo.ui.theme.Rojo
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Spanish (Dominican Republic) long date with full weekday and month names; the literal 'de' parts
 * are quoted so the formatter does not read them as pattern letters.
 */
private val fFecha = DateTimeFormatter.ofPattern("EEEE d 'de' MMMM 'de' yyyy", Locale("es", "DO"))
private val fCorta = DateTimeFormatter.ofPattern("dd/MM/yyyy")
/**
 * HH is the 24-hour clock, so neither numeric pattern prints an AM/PM marker.
 */
private val fHora  = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss")
internal val Morado = Color(0xFF8B5CF6)

/**
 * The zone is read from the device on every call, so the same millisecond value can print
 * differently after the user changes time zone.
 */
private fun zona(ms: Long) = Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault())

/**
 * Spanish weekday names come out in lowercase, so only the first character is uppercased to start
 * the text with a capital.
 */
internal fun fechaLarga(ms: Long) = zona(ms).format(fFecha).replaceFirstChar { it.uppercase() }
internal fun fecha(ms: Long) = zona(ms).format(fCorta)
internal fun hora(ms: Long) = zona(ms).format(fHora)

/** Pantalla "Licencia": estado, verificar ahora y
 *  "Desvincular este celular" (solo super admin, con confirmación). */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LicenciaScreen(onVolver: () -> Unit) {
    // The scope is tied to this composition, so an unlink coroutine launched from the dialog is
    // cancelled if the screen leaves composition.
    val scope = rememberCoroutineScope()
    val estado = Licencia.estado.collectAsState()
    // Zero stands for "never verified", as LicenciaScreenContent reads it.
    val ultima = remember { Licencia.ultimaVerificacion.map { it ?: 0L } }.collectAsState(0L)
    // The holders are passed as objects, not as values, so LicenciaScreenContent and the dialog
    // read and write the same state; error starts as an empty string.
    val verificando = remember { mutableStateOf(false) }
    val confirmar = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf("") }
    val volver = LicenciaScreenIconButtonContent(onVolver)

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Mi suscripción", fontWeight = FontWeight.Bold) },
                navigationIcon = { with(volver) { volver() } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background)
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { p ->
        LicenciaScreenContent(p, estado, scope, ultima, verificando, error, confirmar)
    }

    // Checking esSuperAdmin here keeps the dialog closed for any other user, even when confirmar
    // has been set to true.
    if (confirmar.value && Sesion.esSuperAdmin) {
        // Both values are remembered inside the if, so the typed word and the busy flag are
        // dropped when the dialog closes and start fresh the next time it opens.
        var texto by remember { mutableStateOf("") }
        val trabajando = remember { mutableStateOf(false) }
        // While trabajando is true, outside taps and back presses are ignored and Cancelar is
        // disabled, so the dialog cannot close in the middle of the unlink.
        AlertDialog(
            onDismissRequest = { if (!trabajando.value) confirmar.value = false },
            title = { Text("¿Desvincular este celular?") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("La sesión se cerrará y la app volverá a la pantalla de vinculación. Escribe DESVINCULAR para confirmar.")
                    // Input is uppercased as it is typed, so typing the word in lowercase still
                    // matches the exact check on the confirm button.
                    OutlinedTextField(
                        value = texto, onValueChange = { texto = it.uppercase() },
                        modifier = Modifier.fillMaxWidth(), singleLine = true,
                    )
                }
            },
            confirmButton = {
                Button(
                    // Solo se habilita con la palabra de confirmación exacta
                    enabled = texto == "DESVINCULAR" && !trabajando.value,
                    colors = ButtonDefaults.buttonColors(containerColor = Rojo),
                    onClick = {
                        // On failure desvincularLicencia stores the message and clears confirmar;
                        // the error is then shown on the screen, not in the dialog.
                        scope.launch { desvincularLicencia(trabajando, error, confirmar) }
                    },
                ) {
                    DesvincularButtonLabel(trabajando)
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmar.value = false }, enabled = !trabajando.value) { Text("Cancelar") }
            },
        )
    }
}
/**
 * Draws a thin usage bar: a track in the bar color at 15% opacity, with a filled part whose width
 * is the used fraction.
 */
@Composable
internal fun BarraUso(valor: Int, maximo: Int) {
    // Example: valor 3 and maximo 4 give 0.75; valor 6 and maximo 4 give 1.5, which is clamped to
    // 1 so the fill never runs past the track.
    val frac = (valor.toFloat() / maximo).coerceIn(0f, 1f)
    // Reaching or passing the limit switches both the track and the fill to Amarillo.
    val color = if (valor >= maximo) Amarillo else MaterialTheme.colorScheme.primary
    Box(
        Modifier.fillMaxWidth().height(8.dp).clip(RoundedCornerShape(4.dp))
            .background(color.copy(alpha = 0.15f))
    ) {
        Box(Modifier.fillMaxWidth(frac).fillMaxHeight().clip(RoundedCornerShape(4.dp)).background(color))
    }
}

/**
 * Outlined rounded card with a semibold title above the caller's content; contenido runs inside
 * the Column, so its children get the 16dp padding and the 8dp spacing.
 */
@Composable
internal fun Tarjeta(titulo: String, contenido: @Composable ColumnScope.() -> Unit) {
    Card(
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(titulo, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
            contenido()
        }
    }
}

/**
 * Label and value row: the label takes weight 1 and the value 1.4 of the width left after the 12dp
 * gap, so the value column is about 58% wide; long text wraps, and both sides align to the top.
 */
@Composable
internal fun Fila(etiqueta: String, valor: String, mono: Boolean = false, color: androidx.compose.ui.graphics.Color = androidx.compose.ui.graphics.Color.Unspecified) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        Text(etiqueta, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f), style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
        Spacer(Modifier.width(12.dp))
        // With Color.Unspecified, Text falls back to the style's or the surrounding content color;
        // mono switches only the value to a monospaced font.
        Text(valor, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodySmall,
            fontFamily = if (mono) androidx.compose.ui.text.font.FontFamily.Monospace else androidx.compose.ui.text.font.FontFamily.Default,
            color = color, textAlign = TextAlign.End, modifier = Modifier.weight(1.4f))
    }
}
