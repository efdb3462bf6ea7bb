/*
 * Shows a sync status card built from two reactive sources: a count of pending changes from the
 * sync queue DAO and the `Sincronizador.estado` state flow. Each recomposition reads the latest
 * state snapshot and renders labelled rows through `Dato`. Some rows appear only when their counts
 * are positive. Both buttons start work on a coroutine scope tied to this composition, and both
 * are disabled while `est.enCurso` is true. The full upload goes through a confirmation dialog
 * first, then runs `prepararSubidaCompleta` and `sincronizar` in that order within one coroutine.
 */
package com.dalsavel.prestamo.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.dalsavel.prestamo.data.BaseDatos
import com.dalsavel.prestamo.data.Sesion
import com.dalsavel.prestamo.sync.Sincronizador
import com.dalsavel.prestamo.ui.theme.amarillo
import com.dalsavel.prestamo.ui.theme.rojo
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch

/**
 * Pattern is day/month/year with a 24-hour clock and seconds, so two syncs in the same minute
 * still show different times.
 */
private val fHora: DateTimeFormatter = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss")

/**
 * Diagnóstico de sincronización: cuántos cambios quedan por enviar,
 * cuándo se sincronizó por última vez, cómo fue la última vez y el botón para
 * sincronizar al instante.
 */
@Composable
fun TarjetaSincronizacion() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // `remember` keeps one flow instance across recompositions; without it each recomposition
    // would build a new flow and `collectAsState` would restart collecting it.
    val pendientes = remember { BaseDatos.obtener(context).colaSyncDao().pendientes() }
    // Reads 0 until the DAO flow emits its first value, so a brief 0 does not mean the queue is
    // empty.
    val porEnviar by pendientes.collectAsState(initial = 0)
    // `est` is one snapshot, so every field read below belongs to the same emission of the sync
    // state.
    val est by Sincronizador.estado.collectAsState()
    // Drives the confirmation dialog, which is declared after the `Card` rather than inside it.
    var confirmar by remember { mutableStateOf(false) }

    val muted = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)

    val shape = RoundedCornerShape(14.dp)
    Card(
        shape = shape,
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                "Sincronización",
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold,
            )

            Dato("Cambios por enviar", porEnviar.toString())
            // `ultima` holds epoch milliseconds and is shown in the device's current time zone;
            // null shows "nunca".
            val ultima = est.ultima?.let { Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault()).format(fHora) } ?: "nunca"
            Dato("Última sincronización", ultima)
            // Cantidad preparada por la subida completa, si la hubo.
            est.preparados?.let { Dato("Subida completa", "$it en cola") }

            // Conteos de la última sincronización.
            if (est.enCola > 0) {
                // This block appears only when the last run took at least one item from the queue.
                // With `enCola` at 0 the taken, sent, accepted and skipped rows are all hidden.
                Dato("Última vez: tomados", est.enCola.toString())
                Dato("Enviados", est.enviados.toString())
                Dato("Aceptados", est.aceptados.toString())
                if (est.omitidos > 0) {
                    Dato("Omitidos", est.omitidos.toString())
                }
            }
            // Shown only while some changes wait on related data; a count of 0 hides the row.
            if (est.esperando > 0) {
                Dato("Esperando datos relacionados", est.esperando.toString())
            }
            // Rejections appear as an amber warning line instead of a `Dato` row, and only when
            // there is at least one.
            if (est.rechazados > 0) {
                Text(
                    "${est.rechazados} cambio(s) rechazado(s) por el servidor",
                    style = MaterialTheme.typography.bodySmall,
                    color = amarillo,
                )
            }

            // A non-null error message is shown in red; null shows nothing.
            est.error?.let {
                Text(it, style = MaterialTheme.typography.bodySmall, color = rojo)
            }

            // The launched job belongs to `rememberCoroutineScope`, so it is cancelled if the card
            // leaves composition. The button label and its enabled state both follow
            // `est.enCurso`.
            Button(
                onClick = { scope.launch { Sincronizador.sincronizar() } },
                enabled = !est.enCurso,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
            ) {
                Text(if (est.enCurso) "Sincronizando…" else "Sincronizar ahora")
            }

            // Acción destructiva: solo el superadministrador. Se pulsa una sola vez, en el
            // teléfono que tiene los datos del negocio.
            if (Sesion.esSuperAdmin) {
                // Only sets `confirmar`; no sync work starts until the dialog's confirm button is
                // pressed.
                OutlinedButton(
                    onClick = { confirmar = true },
                    enabled = !est.enCurso,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(12.dp),
                ) { Text("Subida completa (borra datos de prueba en el servidor)", textAlign = TextAlign.Center) }
                Text(
                    "Úselo una vez, en el teléfono que tiene los datos del negocio.",
                    style = MaterialTheme.typography.labelSmall,
                    color = muted,
                )
            }
        }
    }

    // Dismissing, cancelling and confirming all set `confirmar` back to false, so the dialog
    // closes in every path.
    if (confirmar) {
        AlertDialog(
            onDismissRequest = { confirmar = false },
            title = { Text("Subida completa") },
            text = {
                Text(
                    "Borra del servidor todos los datos del negocio y envía los de ESTE teléfono " +
                        "(sin tocar usuarios ni permisos). Úselo solo si este teléfono tiene los " +
                        "datos correctos: en sus ingresos, egresos y bóveda. Esto no se puede deshacer."
                )
            },
            confirmButton = {
                Button(onClick = {
                    confirmar = false
                    scope.launch {
                        // Preparation runs before `sincronizar` in the same coroutine, so the sync
                        // that follows sends what preparation queued. Swapping the two calls would
                        // send the queue before the full upload is staged.
                        Sincronizador.prepararSubidaCompleta()
                        Sincronizador.sincronizar()
                    }
                }) { Text("Borrar y subir") }
            },
            dismissButton = {
                TextButton(onClick = { confirmar = false }) { Text("Cancelar") }
            },
        )
    }
}

/**
 * Splits the row into two equal-weight halves: a muted label on the left and a bold, right-aligned
 * value on the right. Long text wraps inside its own half.
 */
@Composable
private fun Dato(etiqueta: String, valor: String) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            etiqueta,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
            modifier = Modifier.weight(1f),
        )
        // Keeps a 12dp gap between label and value even when both halves are filled with text.
        Spacer(Modifier.width(12.dp))
        Text(
            valor,
            style = MaterialTheme.typography.bodySmall,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.End,
            modifier = Modifier.weight(1f),
        )
    }
}
