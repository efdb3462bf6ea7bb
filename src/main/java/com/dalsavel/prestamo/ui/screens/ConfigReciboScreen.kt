package com.dalsavel.prestamo.ui.screens

import android.Manifest
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalsavel.prestamo.data.ConfigRecibo
import com.dalsavel.prestamo.data.Sesion
import com.dalsavel.prestamo.impresion.LogoTermico
import com.dalsavel.prestamo.impresion.ReciboBuilder
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

/** Configuración del recibo. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ConfigReciboScreen(onVolver: () -> Unit, model: ConfigReciboViewModel = viewModel()) {
    // Collected from the model. Because the local copy below is keyed on this value, any new
    // emission resets it and discards edits that have not been saved yet.
    val guardado by model.config.collectAsState()
    // Copia local editable: arranca de lo guardado.
    val borrador = remember(guardado) { mutableStateOf(guardado) }
    // Read once per composition. Every control is disabled when it is false.
    val esAdmin = Sesion.esAdmin
    val ctx = LocalContext.current
    // Computed from the local copy rather than the saved one, so the logo adjustments appear or
    // disappear as soon as the unsaved settings change.
    val conLogo = ReciboBuilder.conLogo(borrador.value)
    val gris = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)

    // The result map is not read: the printer search runs after the dialog whether the permissions
    // were granted or not.
    val permisosL = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { model.buscarImpresoras() }

    // A null uri means the picker was closed without a choice, and then nothing changes. On
    // success the returned path is stored and the logo is switched on, but only in the local copy
    // until it is saved.
    val logoL = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri -> if (uri != null) model.guardarLogo(uri) { borrador.value = borrador.value.copy(mostrarLogo = true, logoRuta = it) } }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Configuración del recibo") },
                navigationIcon = {
                    IconButton(onClick = onVolver) {
                        // The back arrow leaves without calling guardar, so every unsaved change
                        // is lost. Only the "Guardar" button writes the configuration.
                        Icon(Icons.Default.ArrowBack, contentDescription = "Volver")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.background
                )
            )
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { padding ->
        ConfigReciboScreenContent(esAdmin, borrador, conLogo, gris, ctx, model, permisosL, logoL).Content(padding)
    }
}

@Composable
internal fun Seccion(titulo: String) {
    Text(titulo, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium,
        modifier = Modifier.padding(top = 8.dp))
}

@Composable
internal fun CampoTexto(valor: String, etiqueta: String, habilitado: Boolean, onCambio: (String) -> Unit) {
    OutlinedTextField(
        value = valor, onValueChange = onCambio,
        modifier = Modifier.fillMaxWidth(), enabled = habilitado,
        label = { Text(etiqueta) }, singleLine = true,
        shape = RoundedCornerShape(14.dp)
    )
}

@Composable
internal fun Interruptor(texto: String, nota: String?, valor: Boolean, habilitado: Boolean, cambiar: (Boolean) -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text(texto, style = MaterialTheme.typography.bodyLarge); if (nota != null) Text(nota, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f), style = MaterialTheme.typography.labelSmall)
        }
        Switch(checked = valor, onCheckedChange = cambiar, enabled = habilitado)
    }
}

/** Un deslizador con título + valor a la derecha, y dos etiquetas en los extremos. */
@Composable
private fun Deslizador(
    titulo: String, valorTxt: String, valor: Float, rango: ClosedFloatingPointRange<Float>,
    habilitado: Boolean, izq: String? = null, der: String? = null, cambiar: (Float) -> Unit
) {
    val gris = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(titulo, modifier = Modifier.weight(1f), fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyMedium)
            Text(valorTxt, color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.labelMedium)
        }
        // A stored value outside the range is clamped only for display. The saved field keeps its
        // old value until the slider is moved, because onValueChange reports the new position.
        Slider(value = valor.coerceIn(rango.start, rango.endInclusive), onValueChange = cambiar,
            valueRange = rango, enabled = habilitado)
        // The label row is drawn only if at least one end label exists. A missing label becomes
        // empty text, so the other one stays at its own end.
        if (izq != null || der != null) Row {
            Text(izq ?: "", color = gris, style = MaterialTheme.typography.labelSmall, modifier = Modifier.weight(1f))
            Text(der ?: "", color = gris, style = MaterialTheme.typography.labelSmall)
        }
    }
}

/**
 * Ajustes finos de cómo SALE el logo en el recibo: tamaño, posición, espacios, contraste y tramado.
 * Un botón centra el logo; el otro restaura 60 % del ancho, centrado, 8 puntos abajo, contraste 50
 * y sin tramado.
 */
@Composable
internal fun AjustesLogo(c: ConfigRecibo, editable: Boolean, alCambiar: (ConfigRecibo) -> Unit) {
    Card(shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f))) {
        Column(modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // The size is a percentage of the paper width, limited to 20–100 and shown rounded to
            // a whole number.
            Deslizador("Tamaño", "${c.logoTamano.roundToInt()} % del ancho",
                c.logoTamano, LogoTermico.TAMANO_MIN..LogoTermico.TAMANO_MAX, editable, "Pequeño", "Todo el ancho") { alCambiar(c.copy(logoTamano = it)) }
            // Posición solo importa si el logo no ocupa todo el ancho.
            val posTxt = when {
                // 99.5 is the first value that roundToInt shows as 100 %, so anything displayed as
                // full width is treated as full width. The same threshold disables the position
                // slider below.
                c.logoTamano >= 99.5f -> "Ocupa todo el ancho"
                abs(c.logoX) < 1f -> "Centrado"
                // A negative logoX means left and is shown without the sign. For example, -25
                // reads "25 % a la izquierda".
                c.logoX < 0f -> "${(-c.logoX).roundToInt()} % a la izquierda"
                else -> "${c.logoX.roundToInt()} % a la derecha"
            }
            // The slider is disabled at full width because there is no room left to move the logo
            // sideways.
            Deslizador("Posición horizontal", posTxt, c.logoX, -100f..100f,
                editable && c.logoTamano < 99.5f, "Izquierda", "Derecha") {
                // Ajuste tipo imán: cerca del centro lo deja centrado.
                alCambiar(c.copy(logoX = if (abs(it) < 4f) 0f else it))
            }
            // Both margins go from 0 to 80 points, which is 0 to 10 mm at 8 points per mm. mm()
            // formats with Locale.US, so 12 points always reads "1.5 mm" with a dot, whatever the
            // device language.
            Deslizador("Espacio arriba", "${mm(c.logoArriba)}", c.logoArriba, 0f..LogoTermico.ESPACIO_MAX, editable, null, null) {
                alCambiar(c.copy(logoArriba = it))
            }
            Deslizador("Espacio abajo", "${mm(c.logoAbajo)}", c.logoAbajo, 0f..LogoTermico.ESPACIO_MAX, editable, null, null) {
                alCambiar(c.copy(logoAbajo = it))
            }
            // 0 is the lightest and 100 the darkest output. Restaurar sets it back to 50.
            Deslizador("Contraste", "${c.logoContraste.roundToInt()}", c.logoContraste, 0f..100f, editable, "Más claro", "Más oscuro") {
                alCambiar(c.copy(logoContraste = it))
            }
            Interruptor("Tramado para fotos", "Úsalo si el logo es una foto o tiene degradados",
                c.logoTramado, editable) { alCambiar(c.copy(logoTramado = it)) }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top,
                modifier = Modifier.padding(top = 4.dp)) {
                OutlinedButton(onClick = { alCambiar(c.copy(logoX = 0f)) },
                    enabled = editable, shape = RoundedCornerShape(12.dp)) { Text("Centrar") }
                // These values must match the defaults described above the function: 60 % wide,
                // centered, 0 points above, 8 below, contrast 50 and no dithering.
                TextButton(onClick = { alCambiar(c.copy(logoTamano = LogoTermico.TAMANO, logoX = LogoTermico.POSICION_X, logoArriba = LogoTermico.ARRIBA, logoAbajo = LogoTermico.ABAJO, logoContraste = LogoTermico.CONTRASTE, logoTramado = false)) },
                    enabled = editable) { Text("Restaurar") }
            }
        }
    }
}

/** Puntos → milímetros (8 puntos = 1 mm). */
private fun mm(puntos: Float): String = "%.1f mm".format(Locale.US, puntos / 8f)
