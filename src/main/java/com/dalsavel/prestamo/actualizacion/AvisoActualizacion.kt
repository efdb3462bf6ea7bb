/*
 * Two Compose pieces of update UI built on shared Actualizador state: AvisoActualizacion shows a
 * dialog whenever the update state carries a VersionNueva, and FilaVersionApp is a card row that
 * starts a manual check. Both collect Actualizador.estado, so a manual check that finds a new
 * version moves estado out of AlDia and the dialog appears by itself. The dialog sends the user's
 * choices back through Actualizador.descargarEInstalar and Actualizador.posponer, and their
 * outcome returns as new estado, pospuesta or faltaPermiso values that recompose the UI. For a
 * mandatory version the dialog offers no back-press, outside-tap, dismiss-request or "Más tarde"
 * path.
 */
package com.dalsavel.prestamo.actualizacion

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.SystemUpdate
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.launch
import androidx.compose.runtime.rememberCoroutineScope

/** Formato legible de bytes → MB si es grande, si no KB. */
private fun tamano(bytes: Long): String =
    if (bytes >= 1_048_576) "%.1f MB".format(bytes / 1_048_576.0) else "${bytes / 1024} KB"

/** Ventana de aviso y progreso de la actualización. */
@Composable
fun AvisoActualizacion() {
    // Each collected flow triggers recomposition when it changes; the dialog keeps no state of its
    // own, so what it shows is derived entirely from these three values.
    val estado by Actualizador.estado.collectAsState()
    val pospuesta by Actualizador.pospuesta.collectAsState()
    val faltaPermiso by Actualizador.faltaPermiso.collectAsState()
    val context = LocalContext.current
    // The scope belongs to this composition, so any coroutine Actualizador launches in it is
    // cancelled once this composable stops drawing the dialog, for example after an early return.
    val scope = rememberCoroutineScope()

    // Every state except AlDia carries the version being offered, so the when yields it; AlDia
    // yields null and the elvis returns before any Dialog is composed.
    val v: VersionNueva = when (val e = estado) {
        is EstadoActualizacion.Disponible -> e.v
        is EstadoActualizacion.Descargando -> e.v
        is EstadoActualizacion.Lista -> e.v
        is EstadoActualizacion.Fallo -> e.v
        EstadoActualizacion.AlDia -> null
    } ?: return // AlDia: no hay nada que mostrar
    // Si el usuario pospuso una versión normal, no molestar otra vez por esa misma
    // (las obligatorias siempre insisten).
    if (!v.obligatoria && pospuesta == v.code) return

    // With dismissOnClickOutside false, back press is the only trigger for onDismissRequest, and
    // mandatory versions disable that too; an optional version is postponed only when no download
    // is running, so back during Descargando leaves the dialog open.
    Dialog(
        onDismissRequest = {
            if (!v.obligatoria && estado !is EstadoActualizacion.Descargando) Actualizador.posponer()
        },
        properties = DialogProperties(
            dismissOnBackPress = !v.obligatoria,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
        // The 20dp padding comes before the size modifiers, so it acts as a margin between the
        // surface and the window edges, which matters because usePlatformDefaultWidth is off.
        Surface(
            modifier = Modifier
                .padding(20.dp)
                .fillMaxWidth()
                .widthIn(max = 460.dp),
            shape = RoundedCornerShape(26.dp),
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 6.dp,
        ) {
            Column(
                modifier = Modifier.padding(22.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // Encabezado: icono pequeño + título.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        imageVector = Icons.Rounded.SystemUpdate,
                        contentDescription = null,
                        tint = MaterialTheme.colorScheme.primary,
                    )
                    Spacer(Modifier.width(10.dp))
                    Text(
                        text = "Versión ${v.nombre}",
                        style = MaterialTheme.typography.titleLarge,
                        fontWeight = FontWeight.SemiBold,
                    )
                }

                // Blank notes fall back to "lista para usar" and a size of 0 or less to "tamaño
                // variable"; tamano 5_242_880 gives "5.0 MB" (the decimal separator follows the
                // default locale, e.g. "5,0 MB"), while 512_000 stays under 1_048_576 and gives
                // "500 KB".
                Text(
                    "Hay una actualización disponible. Se descarga e instala dentro de la app " +
                        "(${v.notas.ifBlank { null } ?: "lista para usar"}, ${if (v.tamano > 0) tamano(v.tamano) else "tamaño variable"}).",
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.8f),
                    style = MaterialTheme.typography.bodyMedium,
                )

                // "Cambios": solo la lista.
                if (v.notas.isNotBlank()) {
                    // The "Cambios" heading and list appear only when notas has non-blank content.
                    Text("Cambios", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
                    Column(verticalArrangement = Arrangement.spacedBy(5.dp)) {
                        // lines() splits on any line terminator; blank lines are dropped and at
                        // most 8 bullets are shown, so notes with 10 non-blank lines show only the
                        // first 8.
                        v.notas.lines().filter { it.isNotBlank() }.take(8).forEach { c ->
                            Text(
                                "• $c",
                                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.85f),
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }

                // Only a warning; the mandatory rule itself is enforced by the dialog properties,
                // the guarded onDismissRequest and the hidden "Más tarde" button.
                if (v.obligatoria) {
                    Text(
                        "Esta actualización es obligatoria para seguir usando la app.",
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                        fontWeight = FontWeight.SemiBold,
                    )
                }

                // ── Estado de descarga ──
                when (val st = estado) {
                    is EstadoActualizacion.Descargando -> {
                        // Descargando carries no progress value, hence the indeterminate bar.
                        Text("Descargando…", style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.SemiBold)
                        // Progreso indeterminado, sin porcentaje.
                        LinearProgressIndicator(
                            modifier = Modifier.fillMaxWidth(),
                            color = MaterialTheme.colorScheme.primary,
                            trackColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.15f),
                            strokeCap = StrokeCap.Round,
                        )
                    }
                    is EstadoActualizacion.Fallo -> Text(
                        st.mensaje,
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                    else -> {}
                }

                // faltaPermiso is a separate flow, so this notice can sit next to any download
                // state, including Fallo.
                if (faltaPermiso) {
                    Text(
                        "Falta permitir instalar apps: se abrirán los ajustes, concédelo y vuelve a instalar.",
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }

                // ── Botones ──
                val descargando = estado is EstadoActualizacion.Descargando
                // Secundario (Más tarde) abajo y a toda la anchura; principal (Actualizar) arriba.
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // One button serves both install and retry: after Fallo only the label changes
                    // to "Reintentar", the call is still descargarEInstalar; it stays disabled
                    // while estado is Descargando.
                    Button(
                        onClick = { Actualizador.descargarEInstalar(context, scope) },
                        enabled = !descargando,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text(if (estado is EstadoActualizacion.Fallo) "Reintentar" else "Actualizar")
                    }
                    // Only optional versions get a postpone button; tapping it sets pospuesta,
                    // which the early return above compares with v.code.
                    if (!v.obligatoria) {
                        OutlinedButton(
                            onClick = { Actualizador.posponer() },
                            enabled = !descargando,
                            modifier = Modifier.fillMaxWidth(),
                        ) {
                            Text("Más tarde")
                        }
                    }
                }
            }
        }
    }
}

/** Fila "versión de la app": muestra la versión instalada
 *  (versionName + versionCode) y comprueba si hay algo nuevo. */
@Composable
fun FilaVersionApp() {
    // buscando and mensaje are local to this row and survive recomposition through remember;
    // estado comes from the same shared flow the dialog uses.
    val estado by Actualizador.estado.collectAsState()
    val scope = rememberCoroutineScope()
    var buscando by remember { mutableStateOf(false) }
    var mensaje by remember { mutableStateOf<String?>(null) }

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp),
    ) {
        Row(
            modifier = Modifier.padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Any state other than AlDia counts as "something new", including Descargando and
            // Fallo, so the update icon and the suffix stay until estado returns to AlDia.
            val alDia = estado is EstadoActualizacion.AlDia
            Icon(
                imageVector = if (!alDia) Icons.Rounded.SystemUpdate else Icons.Rounded.CheckCircle,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.primary,
            )
            Spacer(Modifier.width(14.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text("Versión de la app", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
                // mensaje explícito tras pulsar; si no, la versión instalada (+ si hay una nueva).
                Text(
                    text = mensaje ?: (Actualizador.versionNombre + " (" + Actualizador.versionCode + ")" +
                        if (!alDia) " · hay una nueva" else ""),
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            TextButton(
                onClick = {
                    buscando = true; mensaje = null
                    scope.launch {
                        // comprobar suspends, so buscando stays true and the button disabled until
                        // it returns.
                        val res = Actualizador.comprobar(manual = true)
                        buscando = false
                        // The when is used as a value without else, so the compiler requires these
                        // four cases to cover every ResultadoComprobacion.
                        mensaje = when (res) {
                            // null brings back the version line; the new version itself is
                            // announced by AvisoActualizacion once estado changes.
                            ResultadoComprobacion.ActualizacionDisponible -> null // el diálogo avisa
                            ResultadoComprobacion.AlDia -> "Tienes la última versión"
                            ResultadoComprobacion.SinConexion -> "Sin conexión"
                            ResultadoComprobacion.SinConfigurar -> "Actualizaciones desactivadas"
                        }
                    }
                },
                enabled = !buscando,
            ) {
                // Etiqueta del botón según esté comprobando o no.
                if (buscando) {
                    // Spinner and label replace the button text only while a check is running.
                    CircularProgressIndicator(Modifier.size(14.dp), strokeWidth = 2.dp)
                    Spacer(Modifier.width(6.dp)); Text("Comprobando")
                } else Text("Buscar actualizaciones")
            }
        }
    }
}
