/*
 * Shows the enrolment screen: a header band, a main card and an optional advanced-options card,
 * both cards filled by the same content object, with a QR scanner layered on top while scanning.
 * Every piece of screen state lives in remembered MutableState holders created in VincularScreen
 * and passed to that content object, so both cards read and write the same values. A scanned code
 * is kept only if it is an activation or agent code. vincularConCodigo then sends it to ModoAgente
 * or Licencia, toggling trabajando around the call and turning any failure into a user message
 * through mensajeError.
 */
package com.dalsavel.prestamo.ui.screens

import android.os.Build
import androidx.compose.foundation.background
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ExpandLess
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.Link
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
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
import com.dalsavel.prestamo.seguridad.Licencia
import com.dalsavel.prestamo.seguridad.ModoAgente
import com.dalsavel.prestamo.ui.components.EscanerCodigo
import com.dalsavel.prestamo.ui.theme.Verde
import java.io.IOException

/**
 * Server and code errors keep their own message; any IOException becomes a connectivity hint.
 */
internal fun mensajeError(e: Exception): String = when (e) {
    is ErrorServidor -> e.message ?: "Error del servidor"
    is CodigoInvalido -> e.message ?: "Código no válido"
    is IOException -> "No se pudo conectar con el servidor. Revisa que tengas internet e inténtalo de nuevo."
    else -> e.message ?: "Ocurrió un error inesperado"
}

/**
 * Pantalla de enrolamiento: vincula este equipo con el código de activación (o de agente) que
 * le envió su distribuidor, o con la clave del distribuidor en las opciones avanzadas.
 */
@Composable
fun VincularScreen() {
    // Handed to the content object so its buttons can launch suspend work such as
    // vincularConCodigo outside composition.
    val scope = rememberCoroutineScope()
    // Null until the scanner returns an activation or agent code; a code of any other kind never
    // reaches this holder.
    val codigoLeido = remember { mutableStateOf<CodigoIpp?>(null) }
    val trabajando = remember { mutableStateOf(false) }
    // The first element is a flag; every error set in this file uses false, and null means nothing
    // to show.
    val mensaje = remember { mutableStateOf<Pair<Boolean, String>?>(null) }
    val escaneando = remember { mutableStateOf(false) }
    // Build.MODEL can be null, so the device name falls back to "Celular"; the user can still edit
    // it through the content object.
    val nombre = remember { mutableStateOf(Build.MODEL ?: "Celular") }
    val url = remember { mutableStateOf("http://192.168.1.8/ipp/api.php") }
    val codigo = remember { mutableStateOf("") }
    val clave = remember { mutableStateOf("") }
    val verClave = remember { mutableStateOf(false) }
    val avanzado = remember { mutableStateOf(false) }
    // Recomputed on every recomposition because it reads state values. Example: with a URL, code
    // and name filled but clave blank, it is false; it is also false while trabajando is true.
    val puedeVincular = !trabajando.value && url.value.isNotBlank() && codigo.value.isNotBlank() &&
        clave.value.isNotBlank() && nombre.value.isNotBlank()
    // Built from the state holders above, so both cards below edit the same values; avanzado is
    // not passed, so the toggle stays local to this function.
    val contenido = VincularScreenColumnContent(
        scope, codigoLeido, trabajando, mensaje, escaneando, nombre,
        puedeVincular, url, codigo, clave, verClave,
    )

    val cs = MaterialTheme.colorScheme
    // The 260 dp primary-coloured band is drawn first, so the scrolling column paints over it and
    // the main card overlaps its rounded bottom edge.
    Box(Modifier.fillMaxSize().background(cs.background)) {
        Box(
            Modifier.fillMaxWidth().height(260.dp)
                .clip(RoundedCornerShape(bottomStart = 40.dp, bottomEnd = 40.dp))
                .background(cs.primary),
        )
        // imePadding and verticalScroll let the fields below scroll into view when the keyboard
        // takes space.
        Column(
            Modifier.fillMaxSize().statusBarsPadding().imePadding()
                .verticalScroll(rememberScrollState()).padding(horizontal = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(40.dp))
            Box(
                Modifier.size(72.dp).clip(CircleShape).background(Color.White.copy(alpha = 0.20f)),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icons.Rounded.Link, null, tint = Color.White, modifier = Modifier.size(38.dp))
            }
            Spacer(Modifier.height(14.dp))
            Text("Vincular este equipo", color = Color.White, fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.headlineSmall)
            Text("Escanee el código QR que le envió su distribuidor.",
                color = Color.White.copy(alpha = 0.85f), textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.height(28.dp))
            Card(
                Modifier.fillMaxWidth(), shape = RoundedCornerShape(28.dp),
                colors = CardDefaults.cardColors(containerColor = cs.surface),
                elevation = CardDefaults.cardElevation(defaultElevation = 6.dp),
            ) { with(contenido) { Content() } }
            Spacer(Modifier.height(16.dp))
            TextButton({ avanzado.value = !avanzado.value }) {
                Text("Opciones avanzadas")
                Icon(if (avanzado.value) Icons.Rounded.ExpandLess else Icons.Rounded.ExpandMore, null)
            }
            // Only composed while avanzado is true. It calls contenido as a function with the
            // card's ColumnScope as receiver, which is a different entry point from Content above.
            if (avanzado.value) Card(
                Modifier.fillMaxWidth(), shape = RoundedCornerShape(28.dp),
                colors = CardDefaults.cardColors(containerColor = cs.surface),
            ) { contenido(this) }
            Spacer(Modifier.height(24.dp))
        }
    }

    // Emitted after the layout Box and only while escaneando is true, so the scanner sits above
    // the screen and leaves composition once either callback clears the flag.
    if (escaneando.value) {
        EscanerCodigo(
            titulo = "Código de activación",
            explicacion = "Apunte la cámara al código QR que le envió su distribuidor.",
            onCodigo = { c ->
                escaneando.value = false
                if (c.esActivacion || c.esAgente) {
                    codigoLeido.value = c
                    // Clears any earlier error, such as the one for a wrong code kind, once a
                    // valid code is read.
                    mensaje.value = null
                } else {
                    // codigoLeido keeps whatever it held before, so a previously accepted code is
                    // not lost.
                    mensaje.value = false to "Este código no es de activación. Pida a su distribuidor un código para activar el equipo."
                }
            },
            onCerrar = { escaneando.value = false },
        )
    }
}

/** Qué código se leyó: de agente o de activación, y para qué negocio. */
@Composable
internal fun VincularScreenCodigoLeidoFila(ipp: CodigoIpp) {
    Column(Modifier.padding(14.dp)) {
        // An agent code is labelled as such; any other code is shown as activation, because only
        // these two kinds are stored in codigoLeido.
        Text(if (ipp.esAgente) "Código de agente" else "Código de activación",
            color = Verde, style = MaterialTheme.typography.labelMedium)
        Text(ipp.negocio, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleSmall)
    }
}

/** Vincula con el código leído (de agente o de activación); solo los errores se muestran. */
internal suspend fun vincularConCodigo(
    ipp: CodigoIpp,
    trabajando: MutableState<Boolean>,
    nombre: MutableState<String>,
    mensaje: MutableState<Pair<Boolean, String>?>,
) {
    trabajando.value = true
    try {
        // esAgente selects the target: agent codes go to ModoAgente, the rest to Licencia. Both
        // get the current device name.
        if (ipp.esAgente) ModoAgente.vincular(ipp, nombre.value) else Licencia.vincularConCodigo(ipp, nombre.value)
    } catch (e: Exception) {
        // A success leaves mensaje unchanged, because this function reports only failures.
        mensaje.value = false to mensajeError(e)
    }
    // Runs after both the success path and the caught failure, which makes puedeVincular true
    // again.
    trabajando.value = false
}
