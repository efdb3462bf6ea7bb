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
import kotlinx.coroutines.launch

/**
 * The Spanish locale gives weekday and month names. The short patterns below are purely numeric
 * and need none.
 */
private val fFecha = DateTimeFormatter.ofPattern("EEEE d 'de' MMMM 'de' yyyy", Locale("es", "DO"))
private val fCorta = DateTimeFormatter.ofPattern("dd/MM/yyyy")
private val fHora  = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss")
private val Morado = Color(0xFF8B5CF6)

/**
 * Times are rendered in the device's current time zone, so the same instant can show a different
 * date elsewhere.
 */
private fun zona(ms: Long) = Instant.ofEpochMilli(ms).atZone(ZoneId.systemDefault())

/**
 * Spanish day names come out lowercase, so the first letter is raised, for example "lunes 3 de
 * marzo…" becomes "Lunes 3 de marzo…".
 */
private fun fechaLarga(ms: Long) = zona(ms).format(fFecha).replaceFirstChar { it.uppercase() }
private fun fecha(ms: Long) = zona(ms).format(fCorta)
private fun hora(ms: Long) = zona(ms).format(fHora)

/** Pantalla "Licencia": estado, última verificación y
 *  "Desvincular este celular" (solo super admin, con confirmación). */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LicenciaScreen(onVolver: () -> Unit) {
    val scope = rememberCoroutineScope()
    val estado by Licencia.estado.collectAsState()
    val ultima by Licencia.ultimaVerificacion.collectAsState()
    var verificando by remember { mutableStateOf(false) }
    var confirmar by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Licencia", color = Morado) },
                navigationIcon = { IconButton(onClick = onVolver) { Icon(Icons.Default.ArrowBack, null, tint = Morado) } },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background)
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { p ->
        val e = estado
        Column(
            modifier = Modifier.padding(p).padding(16.dp).fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            Card(
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
                shape = RoundedCornerShape(14.dp),
                border = BorderStroke(1.dp, Morado.copy(alpha = 0.3f)),
            ) {
                Column(Modifier.fillMaxWidth().padding(20.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text("Prestamos Demo", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
                    Text("Licencia #${e?.licIdLocal ?: "—"}", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f), style = MaterialTheme.typography.labelMedium)
                    Spacer(Modifier.height(6.dp))
                    // Whole days left until hastaMs, rounded toward zero by integer division. For
                    // example, 36 hours left gives 1, and 12 hours past expiry gives 0. It is
                    // computed here at each recomposition and can differ from e.dias.
                    val diasRestantes = e?.hastaMs?.let { ((it - System.currentTimeMillis()) / 86_400_000L).toInt() }
                    // Branch order matters. Expiry is tested before the 10-day window, so an
                    // expired licence never reads "Por vencer". The warning label only appears
                    // when more than 10 days remain.
                    val estadoTexto = when {
                        e == null -> "—"
                        e.dias <= 0 -> "VENCIDA"
                        e.dias <= 10 -> "Por vencer"
                        Licencia.tieneAdvertencia() -> "Advertencia específica"
                        else -> "Activa"
                    }
                    // Mirrors the label thresholds but has no warning branch, so "Advertencia
                    // específica" uses the primary color.
                    val color = when {
                        e == null -> Color.Unspecified
                        e.dias <= 0 -> Rojo
                        e.dias <= 10 -> Amarillo
                        else -> MaterialTheme.colorScheme.primary
                    }
                    Surface(shape = RoundedCornerShape(6.dp), color = color) {
                        Text(
                            estadoTexto,
                            color = androidx.compose.ui.graphics.Color.White,
                            fontWeight = FontWeight.Bold,
                            style = MaterialTheme.typography.labelSmall,
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
                        )
                    }
                    Spacer(Modifier.height(8.dp))
                    Text(
                        Licencia.tituloPlan(e),
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    Text(
                        Licencia.precioPlanTexto(e),
                        color = Morado,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Spacer(Modifier.height(8.dp))
                    Fila("Cliente", e?.cliente ?: "—")
                    Fila("Estado", estadoTexto, color = color)
                    Fila("Días hasta vencimiento",
                        if (diasRestantes == null) "—" else if (diasRestantes <= 9999) "$diasRestantes días" else "Ilimitado")
                    Fila("Vigente hasta", e?.hastaMs?.let { fechaLarga(it) } ?: "—")
                    // This row is only added when the state carries a start date.
                    e?.detalleVigenteDesdeMs?.let { Fila("Vigente desde", fechaLarga(it)) }
                    Fila("Equipos incluidos", e?.equiposIncluidos?.toString() ?: "—")
                    // Fixed text, not read from the licence state.
                    Fila("Este equipo", "Primario")
                    Fila("Último chequeo", ultima?.let { hora(it) } ?: "—")
                    // With no state this reads "— / 0". A missing limit falls back to 0, while
                    // missing usage shows a dash.
                    Fila("Operaciones usadas", "${e?.usosCrudo ?: "—"} / ${e?.limiteOps ?: 0}")
                }
            }

            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Disabled while a check runs, so only one verification from this screen is in
                // flight at a time. The flag is set before launching so a second tap is ignored.
                Button(
                    enabled = !verificando,
                    onClick = {
                        verificando = true
                        scope.launch {
                            // The result replaces any previous message. A null result clears the
                            // red text below.
                            error = Licencia.verificarAhora()
                            verificando = false
                        }
                    },
                    colors = ButtonDefaults.buttonColors(containerColor = Morado),
                ) {
                    if (verificando) {
                        CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(18.dp), color = androidx.compose.ui.graphics.Color.White)
                        Spacer(Modifier.width(8.dp))
                    }
                    Icon(Icons.Default.Refresh, null, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(6.dp))
                    Text("Reintentar verificación")
                }

                if (Sesion.esSuperAdmin) {
                    OutlinedButton(
                        onClick = { confirmar = true },
                        colors = ButtonDefaults.outlinedButtonColors(contentColor = Rojo),
                    ) {
                        Icon(Icons.Default.LinkOff, null, modifier = Modifier.size(18.dp))
                        Spacer(Modifier.width(6.dp))
                        Text("Desvincular este celular", fontWeight = FontWeight.SemiBold)
                    }
                }
            }

            error?.let { msg ->
                Text(msg, color = Rojo, style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.SemiBold)
            }

            // The banner is for the 1..10 day window only. An expired licence (0 or less) gets the
            // red badge but no banner.
            if (e != null && e.dias in 1..10) {
                Surface(
                    shape = RoundedCornerShape(10.dp),
                    color = Amarillo.copy(alpha = 0.12f),
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Row(Modifier.padding(14.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                        Icon(Icons.Default.WarningAmber, null, tint = Amarillo, modifier = Modifier.size(18.dp))
                        Text("Tu licencia vence pronto. Contacta a tu administrador para renovarla.",
                            style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.Medium)
                    }
                }
            }
        }
    }

    // Rechecks the role, so the dialog will not open for a non super admin even if confirmar was
    // set.
    if (confirmar && Sesion.esSuperAdmin) {
        // Remembered inside the conditional block, so the typed text and busy flag start fresh
        // each time the dialog reopens.
        var texto by remember { mutableStateOf("") }
        var trabajando by remember { mutableStateOf(false) }
        // Tapping outside or pressing back is ignored while the unlink call runs.
        AlertDialog(
            onDismissRequest = { if (!trabajando) confirmar = false },
            title = { Text("¿Desvincular este celular?") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("La sesión se cerrará y la app volverá a la pantalla de vinculación. Escribe DESVINCULAR para confirmar.")
                    // Input is uppercased, so typing "desvincular" in any case still matches the
                    // exact word required below.
                    OutlinedTextField(
                        value = texto, onValueChange = { texto = it.uppercase() },
                        modifier = Modifier.fillMaxWidth(), singleLine = true,
                    )
                }
            },
            confirmButton = {
                Button(
                    // Solo se habilita con la palabra de confirmación exacta
                    enabled = texto == "DESVINCULAR" && !trabajando,
                    colors = ButtonDefaults.buttonColors(containerColor = Rojo),
                    onClick = {
                        scope.launch {
                            // confirmar is cleared after the call whatever its outcome. Any error
                            // text is then shown on the screen, not in the dialog.
                            trabajando = true
                            error = Licencia.desvincular()
                            trabajando = false
                            confirmar = false
                        }
                    },
                ) {
                    if (trabajando) CircularProgressIndicator(strokeWidth = 2.dp, modifier = Modifier.size(16.dp), color = androidx.compose.ui.graphics.Color.White)
                    else Text("Desvincular")
                }
            },
            dismissButton = {
                TextButton(onClick = { confirmar = false }, enabled = !trabajando) { Text("Cancelar") }
            },
        )
    }
}

/**
 * Horizontal bar filled to valor/maximo, clamped to 0..1. For example, 30 of 120 fills 25%. It
 * turns yellow once valor reaches or passes maximo.
 */
@Composable
private fun BarraUso(valor: Int, maximo: Int) {
    val frac = (valor.toFloat() / maximo).coerceIn(0f, 1f)
    val color = if (valor >= maximo) Amarillo else MaterialTheme.colorScheme.primary
    Box(
        Modifier.fillMaxWidth().height(8.dp).clip(RoundedCornerShape(4.dp))
            .background(color.copy(alpha = 0.15f))
    ) {
        Box(Modifier.fillMaxWidth(frac).fillMaxHeight().clip(RoundedCornerShape(4.dp)).background(color))
    }
}

/**
 * Outlined card with a title row above caller-supplied content, spaced 8dp apart.
 */
@Composable
private fun Tarjeta(titulo: String, contenido: @Composable ColumnScope.() -> Unit) {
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
 * Label and value row. The value gets 1.4 of 2.4 weight, about 58% of the width left after the
 * spacer, and is right-aligned. mono switches the value to a monospace font.
 */
@Composable
private fun Fila(etiqueta: String, valor: String, mono: Boolean = false, color: androidx.compose.ui.graphics.Color = androidx.compose.ui.graphics.Color.Unspecified) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        Text(etiqueta, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f), style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
        Spacer(Modifier.width(12.dp))
        Text(valor, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.bodySmall,
            fontFamily = if (mono) androidx.compose.ui.text.font.FontFamily.Monospace else androidx.compose.ui.text.font.FontFamily.Default,
            color = color, textAlign = TextAlign.End, modifier = Modifier.weight(1.4f))
    }
}
