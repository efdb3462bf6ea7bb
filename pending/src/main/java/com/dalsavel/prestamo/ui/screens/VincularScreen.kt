/*
 * Renders the device-linking screen and runs the two enrolment requests that end in a stored
 * session. All state lives in remembered Compose variables inside VincularScreen. Scanning opens
 * EscanerCodigo, and an accepted code is kept in codigoEscaneado, which switches the main card
 * from the scan prompt to a confirmation form whose button calls IppRepository.redeemPairing. The
 * collapsible advanced card instead sends typed values through IppRepository.activarDispositivo.
 * Both paths set enviando while their coroutine runs, save the returned token and operator name
 * with SessionStore.guardarSesion, and report the outcome through mensaje, using mensajeError to
 * turn failures into text.
 */
package com.dalsavel.prestamo.ui.screens

import android.os.Build
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ExpandLess
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material.icons.rounded.QrCodeScanner
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.dalsavel.prestamo.seguridad.CodigoInvalido
import com.dalsavel.prestamo.seguridad.CodigoIpp
import com.dalsavel.prestamo.seguridad.ErrorServidor
import com.dalsavel.prestamo.seguridad.IppRepository
import com.dalsavel.prestamo.seguridad.SessionStore
import com.dalsavel.prestamo.ui.components.AppTextField
import com.dalsavel.prestamo.ui.components.CampoSoloLectura
import com.dalsavel.prestamo.ui.components.EscanerCodigo
import java.io.IOException
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * Formats the scanned code's deadline as the day, the month name and the 12-hour time with a
 * day-period marker, with no year. Month names come from the Spanish (Dominican Republic) locale.
 */
private val fVence = DateTimeFormatter.ofPattern("d 'de' MMMM, h:mm a", Locale("es", "DO"))

/**
 * Turns a failure from either linking request into user text. Branches are tested top to bottom,
 * so the first matching type wins. The two app error types show their own message or a fallback,
 * while any IOException gets a fixed connectivity text and its own message is dropped.
 */
private fun mensajeError(e: Exception): String = when (e) {
    is ErrorServidor -> e.message ?: "Error del servidor"
    is CodigoInvalido -> e.message ?: "Código no válido"
    is IOException -> "No se pudo conectar con el servidor. Revisa que tengas internet e inténtalo de nuevo."
    else -> e.message ?: "Ocurrió un error inesperado"
}

/**
 * Pantalla de enrolamiento: vincula este equipo escaneando el código QR de activación,
 * o con los datos manuales de las opciones avanzadas.
 */
@Composable
fun VincularScreen() {
    // Scope tied to this composable. The linking coroutines are launched here so they outlive the
    // click lambda, and they are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    // Service address is read only by the manual activation path. The scanned path never passes
    // it.
    var url by remember { mutableStateOf("http://192.168.1.8/ipp/api.php") }
    var codigoActivacion by remember { mutableStateOf("") }
    // Prefilled from the device model, falling back to a fixed name. This one value backs the
    // device-name field in both the scanned form and the advanced card, so edits in either show in
    // the other.
    var nombreEquipo by remember { mutableStateOf(Build.MODEL ?: "Celular") }
    var nombre by remember { mutableStateOf("") }
    var cargando by remember { mutableStateOf(false) }
    // True while a linking request runs. It disables inputs and buttons across both cards and is
    // reset in each request's finally block.
    var enviando by remember { mutableStateOf(false) }
    // Outcome banner: the first value is true for success and false for failure, and the second is
    // the text. Null hides it. Editing an advanced field or starting a request clears it.
    var mensaje by remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    var escaneando by remember { mutableStateOf(false) }
    // Code accepted from the scanner. Null shows the scan prompt, and non-null shows the
    // confirmation form.
    var codigoEscaneado by remember { mutableStateOf<CodigoIpp?>(null) }
    var avanzado by remember { mutableStateOf(false) }

    // Gates only the manual button. For example, code "A" keeps it disabled, while "AB" with the
    // address, operator name and device name filled enables it. It drops back to false while
    // enviando is true.
    val puedeEnviar = !enviando && url.isNotBlank() && codigoActivacion.length >= 2 &&
        nombre.isNotBlank() && nombreEquipo.isNotBlank()

    val cs = MaterialTheme.colorScheme
    // Children of this Box stack in order, so the 260 dp primary header is drawn first and the
    // scrolling column is laid over it. This puts the medallion and white titles on the colored
    // band.
    Box(modifier = Modifier.fillMaxSize().background(cs.background)) {
        // Cabecera en color primario, parte superior.
        Box(
            modifier = Modifier.fillMaxWidth().height(260.dp)
                .clip(RoundedCornerShape(bottomStart = 40.dp, bottomEnd = 40.dp))
                .background(cs.primary),
        )
        // imePadding adds bottom padding equal to the keyboard height, and verticalScroll lets the
        // fields then be scrolled into view.
        Column(
            modifier = Modifier.fillMaxSize().statusBarsPadding().imePadding()
                .verticalScroll(rememberScrollState()).padding(horizontal = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(40.dp))
            // Medallón de la cabecera.
            Box(
                modifier = Modifier.size(72.dp).clip(CircleShape)
                    .background(Color.White.copy(alpha = 0.20f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Rounded.Link, null, tint = Color.White, modifier = Modifier.size(38.dp))
            }
            Spacer(Modifier.height(14.dp))
            Text("Vincular este equipo", color = Color.White, fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.headlineSmall)
            Text(
                "Escanee el código QR que le envió su distribuidor.",
                color = Color.White.copy(alpha = 0.85f), textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium,
            )

            Spacer(Modifier.height(28.dp))
            // Tarjeta principal — camino único: escanear el QR.
            Card(
                modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(28.dp),
                colors = CardDefaults.cardColors(containerColor = cs.surface),
                elevation = CardDefaults.cardElevation(defaultElevation = 6.dp),
            ) {
                Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                    // Copied into a local val so it smart-casts to non-null in the else branch.
                    // The click lambda below then keeps the code that was on screen when it was
                    // composed.
                    val sel = codigoEscaneado
                    if (sel == null) {
                        Box(
                            modifier = Modifier.size(120.dp).align(Alignment.CenterHorizontally)
                                .clip(CircleShape).background(cs.primary.copy(alpha = 0.10f)),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(Icons.Rounded.QrCodeScanner, null, tint = cs.primary,
                                modifier = Modifier.size(60.dp))
                        }
                        Text("Un permiso, un equipo, 20 minutos", style = MaterialTheme.typography.bodySmall,
                            color = cs.onSurfaceVariant, textAlign = TextAlign.Center,
                            modifier = Modifier.fillMaxWidth())
                        // Only opens the scanner overlay. Whether a scanned code is accepted is
                        // decided in onResultado at the end.
                        Button(
                            onClick = { escaneando = true }, enabled = !enviando,
                            modifier = Modifier.fillMaxWidth().height(52.dp),
                            shape = RoundedCornerShape(16.dp),
                        ) {
                            Icon(Icons.Rounded.QrCodeScanner, null)
                            Spacer(Modifier.width(8.dp))
                            Text("Escanear código QR", fontWeight = FontWeight.Bold)
                        }
                    } else {
                        // Shows the site name carried by the scanned code, read-only.
                        CampoSoloLectura("Cede de operación", sel.nombre, forma = RoundedCornerShape(16.dp))
                        // Deadline is shown only when the code carries one. It is converted to the
                        // device time zone before formatting with fVence.
                        if (sel.fechaLimite != null) {
                            Text("Válido hasta: ${sel.fechaLimite.atZoneSameInstant(ZoneId.systemDefault()).format(fVence)}",
                                style = MaterialTheme.typography.bodySmall, color = cs.onSurfaceVariant)
                        }
                        // Edits here do not clear mensaje, unlike the fields in the advanced card.
                        OutlinedTextField(
                            nombreEquipo, { nombreEquipo = it }, enabled = !enviando,
                            singleLine = true, label = { Text("Nombre de este celular") },
                            shape = RoundedCornerShape(16.dp),
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedBorderColor = cs.primary, focusedLabelColor = cs.primary,
                            ),
                            modifier = Modifier.fillMaxWidth(),
                        )
                        // Read once per composition. The spinner and label switch when a change to
                        // enviando recomposes this button.
                        val wait = enviando
                        Button(
                            onClick = {
                                enviando = true; mensaje = null
                                scope.launch {
                                    try {
                                        // A code without a pairing token is sent with an empty
                                        // string in its place. The device name is sent as typed,
                                        // without trimming.
                                        val respuesta = IppRepository.redeemPairing(
                                            pairingToken = sel.pairingToken ?: "",
                                            activationCode = sel.activationCode,
                                            deviceName = nombreEquipo,
                                        )
                                        // Session is saved before the success text is set. If
                                        // saving throws, the catch below shows an error instead of
                                        // success.
                                        SessionStore.guardarSesion(respuesta.appToken, respuesta.nombreOperador)
                                        mensaje = true to "Equipo vinculado al operador ${respuesta.nombreOperador}."
                                    } catch (e: Exception) {
                                        mensaje = false to mensajeError(e)
                                    } finally {
                                        // Runs on success and failure alike, re-enabling the form.
                                        enviando = false
                                    }
                                }
                            },
                            enabled = !enviando && nombreEquipo.isNotBlank(),
                            modifier = Modifier.fillMaxWidth().height(52.dp),
                            shape = RoundedCornerShape(16.dp),
                        ) {
                            if (wait) CircularProgressIndicator(strokeWidth = 2.dp,
                                color = cs.onPrimary, modifier = Modifier.size(18.dp))
                            Text(if (wait) "Vinculando..." else "Vincular este equipo", fontWeight = FontWeight.Bold)
                        }
                        // Returns to the scan prompt. The current message stays until the next
                        // scan result or request.
                        TextButton({ codigoEscaneado = null }, enabled = !enviando,
                            modifier = Modifier.align(Alignment.CenterHorizontally)) { Text("Escanear otro código") }
                    }
                    // Shared by both states of the card and by the advanced path, whose results
                    // also land here. Success uses the tertiary color and failure the error color.
                    mensaje?.let { (ok, texto) ->
                        Text(texto, color = if (ok) cs.tertiary else cs.error,
                            style = MaterialTheme.typography.bodySmall, modifier = Modifier.fillMaxWidth())
                    }
                }
            }

            // Opciones avanzadas plegables, debajo de la tarjeta principal.
            Spacer(Modifier.height(16.dp))
            // Toggles the advanced card. Its field values survive collapsing because they are
            // remembered above, not inside the card.
            TextButton({ avanzado = !avanzado }) {
                Text("Opciones avanzadas")
                Icon(if (avanzado) Icons.Rounded.ExpandLess else Icons.Rounded.ExpandMore, null)
            }
            if (avanzado) Card(
                modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(28.dp),
                colors = CardDefaults.cardColors(containerColor = cs.surface),
            ) { Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                AppTextField(url, { url = it; mensaje = null }, { Text("Dirección del servicio (Avanzado)") },
                    enabled = !enviando, forma = RoundedCornerShape(16.dp),
                    supporting = { Text("Use la dirección local solo si desarrolla en la red de la oficina.") },
                    modifier = Modifier.fillMaxWidth())
                // Input is cut to 64 characters, then trimmed and upper-cased. For example, "
                // ab-12 " becomes "AB-12", so the stored code never exceeds 64 characters.
                AppTextField(codigoActivacion, { codigoActivacion = it.take(64).trim().uppercase(); mensaje = null },
                    { Text("Código de activación") }, enabled = !enviando, forma = RoundedCornerShape(16.dp),
                    modifier = Modifier.fillMaxWidth())
                AppTextField(nombre, { nombre = it; mensaje = null }, { Text("Nombre del operador") },
                    enabled = !enviando, forma = RoundedCornerShape(16.dp), modifier = Modifier.fillMaxWidth())
                AppTextField(nombreEquipo, { nombreEquipo = it; mensaje = null }, { Text("Nombre de este celular") },
                    enabled = !enviando, forma = RoundedCornerShape(16.dp), modifier = Modifier.fillMaxWidth())
                // Same snapshot as the scanned form, but this button's enabled state comes from
                // puedeEnviar.
                val wait = enviando
                Button(
                    onClick = {
                        enviando = true; mensaje = null
                        scope.launch {
                            try {
                                // The address is trimmed here, not on input, so the field keeps
                                // what was typed. The other three values are sent as stored.
                                val r = IppRepository.activarDispositivo(url.trim(), codigoActivacion, nombre, nombreEquipo)
                                // Same save-then-report order as the scanned path.
                                SessionStore.guardarSesion(r.appToken, r.nombreOperador)
                                mensaje = true to "Equipo vinculado al operador ${r.nombreOperador}."
                            } catch (e: Exception) {
                                mensaje = false to mensajeError(e)
                            } finally {
                                enviando = false
                            }
                        }
                    },
                    enabled = puedeEnviar, modifier = Modifier.fillMaxWidth().height(52.dp),
                    shape = RoundedCornerShape(16.dp),
                ) {
                    if (wait) CircularProgressIndicator(strokeWidth = 2.dp, color = cs.onPrimary, modifier = Modifier.size(18.dp))
                    Text(if (wait) "Vinculando..." else "Vincular con token manual", fontWeight = FontWeight.Bold)
                }
            } }
            Spacer(Modifier.height(24.dp))
        }
    }

    // Scanner is composed only while escaneando is true, after the main Box.
    if (escaneando) {
        // Every result closes the scanner first. Activation and agent codes replace
        // codigoEscaneado and clear the message. Any other kind keeps the previously accepted code
        // and only shows an error. Closing without a result changes nothing else.
        EscanerCodigo(
            titulo = "Código de activación",
            instruccion = "Apunte la cámara al código QR que le envió su distribuidor.",
            onResultado = { c ->
                escaneando = false
                if (c.esActivacion || c.esAgente) {
                    codigoEscaneado = c; mensaje = null
                } else {
                    mensaje = false to "Este código no es de activación. Pida a su distribuidor un código para activar el equipo."
                }
            },
            onCerrar = { escaneando = false },
        )
    }
}
