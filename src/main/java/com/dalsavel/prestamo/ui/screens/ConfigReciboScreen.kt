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
import com.dalsavel.prestamo.impresion.ReciboBuilder
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt

/** Configuración del recibo. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ConfigReciboScreen(onVolver: () -> Unit, model: ConfigReciboViewModel = viewModel()) {
    // Collected from the model. Because the local copy below is keyed on this value, any new
    // emission resets c and discards edits that have not been saved yet.
    val guardado by model.config.collectAsState()
    // Copia local editable: arranca de lo guardado.
    var c by remember(guardado) { mutableStateOf(guardado) }
    // Read once per composition. Every control below is disabled when it is false, and the save
    // and printer-selection callbacks check it again before changing anything.
    val esAdmin = Sesion.esAdmin
    val ctx = LocalContext.current
    // Computed from the local copy rather than the saved one, so the logo adjustments card appears
    // or disappears as soon as the unsaved settings change.
    val conLogo = ReciboBuilder.conLogo(c)
    val gris = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)

    // The result map is not read: the printer search runs after the dialog whether the permissions
    // were granted or not.
    val permisosL = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { model.buscarImpresoras() }

    // A null uri means the picker was closed without a choice, and then nothing changes. On
    // success the returned path is stored and the logo is switched on and made visible, but only
    // in the local copy until it is saved.
    val logoL = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia()
    ) { uri -> if (uri != null) model.guardarLogo(uri) { c = c.copy(conLogo = true, logoVisible = true, logoRuta = it) } }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Configuración del recibo") },
                navigationIcon = {
                    IconButton(onClick = onVolver) {
                        // The back arrow leaves without calling guardar, so every unsaved change
                        // in c is lost. Only the "Guardar y volver" button writes the
                        // configuration.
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
        LazyColumn(
            modifier = Modifier.padding(padding).fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 20.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            item {
                Text(
                    "Se guarda al instante y se lleva al otro celular de pedido en pedido. " +
                        "Imprime en la cinta térmica del inalámbrico (80 mm, 48 caracteres).",
                    color = gris, style = MaterialTheme.typography.labelMedium
                )
            }

            // ---- CABECERA ----
            item { Seccion("Cabecera") }
            item { CampoTexto(c.prestamista, "Prestamista", esAdmin) { c = c.copy(prestamista = it) } }
            item { CampoTexto(c.direccion, "Dirección", esAdmin) { c = c.copy(direccion = it) } }
            item { CampoTexto(c.rnc, "RD No.", esAdmin) { c = c.copy(rnc = it) } }
            item { CampoTexto(c.celular, "Celular", esAdmin) { c = c.copy(celular = it) } }
            item { CampoTexto(c.horario, "Horario", esAdmin) { c = c.copy(horario = it) } }

            // ---- LOGO (solo se ve si se activa) ----
            item { Seccion("Logo") }
            item {
                Interruptor("Imprimir logo", "La primera impresión tarda unos segundos más", c.conLogo, esAdmin) {
                    c = c.copy(conLogo = it)
                }
            }
            item {
                OutlinedButton(
                    onClick = {
                        logoL.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
                    },
                    enabled = esAdmin,
                    shape = RoundedCornerShape(12.dp)
                ) { Text("Elegir imagen del logo") }
            }
            // Ajustes finos del logo (tamaño, posición, espacios y contraste).
            if (conLogo) item { AjustesLogo(c, esAdmin) { c = it } }

            // ---- PIE ----
            item { Seccion("Pie") }
            item { CampoTexto(c.pie1, "Línea 1 del pie", esAdmin) { c = c.copy(pie1 = it) } }
            item { CampoTexto(c.pie2, "Línea 2 del pie", esAdmin) { c = c.copy(pie2 = it) } }
            item { CampoTexto(c.pie3, "Línea 3 del pie", esAdmin) { c = c.copy(pie3 = it) } }
            item { CampoTexto(c.pie4, "Línea 4 del pie", esAdmin) { c = c.copy(pie4 = it) } }

            // ---- ETIQUETAS ----
            item { Seccion("Etiquetas en el recibo") }
            item { CampoTexto(c.etiquetaCliente, "Línea del cliente", esAdmin) { c = c.copy(etiquetaCliente = it) } }
            item { CampoTexto(c.etiquetaNumero, "Etiqueta del número", esAdmin) { c = c.copy(etiquetaNumero = it) } }
            item { CampoTexto(c.etiquetaFecha, "Etiqueta de la fecha", esAdmin) { c = c.copy(etiquetaFecha = it) } }
            item { CampoTexto(c.etiquetaMonto, "Etiqueta del monto", esAdmin) { c = c.copy(etiquetaMonto = it) } }
            item { CampoTexto(c.etiquetaMora, "Etiqueta de la mora", esAdmin) { c = c.copy(etiquetaMora = it) } }
            item { CampoTexto(c.etiquetaSaldo, "Etiqueta del saldo", esAdmin) { c = c.copy(etiquetaSaldo = it) } }
            item { CampoTexto(c.textoFirma1, "Texto de firma 1", esAdmin) { c = c.copy(textoFirma1 = it) } }
            item { CampoTexto(c.textoFirma2, "Texto de firma 2", esAdmin) { c = c.copy(textoFirma2 = it) } }

            // ---- APARIENCIA ----
            item { Seccion("Apariencia") }
            item {
                Interruptor("Mostrar línea «Su Saldo»", "Saldo restante después del pago", c.mostrarSaldo, esAdmin) {
                    c = c.copy(mostrarSaldo = it)
                }
            }
            item {
                Interruptor("Códigos de barra", "Salida en texto por ahora (se imprimen en la siguiente versión)", c.codigoBarras, esAdmin) {
                    c = c.copy(codigoBarras = it)
                }
            }
            item {
                Text("Velocidad de salida", fontWeight = FontWeight.Medium)
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The "Normal" chip sets turbo = true and the slow chip sets turbo = false.
                    // Both chips read the same boolean, so exactly one is always selected.
                    FilterChip(selected = c.turbo, onClick = { c = c.copy(turbo = true) }, enabled = esAdmin, label = { Text("Normal") })
                    FilterChip(selected = !c.turbo, onClick = { c = c.copy(turbo = false) }, enabled = esAdmin, label = { Text("Lenta (por si sale el texto mezclado)") })
                }
            }

            // ---- IMPRESORA ----
            item { Seccion("Impresora") }
            item {
                Button(
                    onClick = {
                        permisosL.launch(arrayOf(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN))
                    },
                    enabled = esAdmin,
                    shape = RoundedCornerShape(12.dp)
                ) { Text("Buscar impresoras") }
            }
            items(model.impresoras) { imp ->
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp)
                ) {
                    Row(modifier = Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(imp.nombre, fontWeight = FontWeight.SemiBold)
                            Text(imp.direccion, color = gris, style = MaterialTheme.typography.labelSmall)
                        }
                        // A printer is matched by its address, which is also the value stored in
                        // impresora. Two entries with the same address would both appear selected.
                        RadioButton(
                            selected = c.impresora == imp.direccion,
                            onClick = { if (esAdmin) c = c.copy(impresora = imp.direccion) },
                            enabled = esAdmin
                        )
                    }
                }
            }
            item {
                // This clears the choice only in the local copy. It is persisted only by "Guardar
                // y volver".
                TextButton(onClick = { c = c.copy(impresora = "") }, enabled = esAdmin) {
                    Text("Limpiar impresora elegida")
                }
            }

            item { Spacer(Modifier.height(8.dp)) }
            item {
                // The configuration is saved before navigating back, so the stored value already
                // includes c when the previous screen resumes.
                Button(
                    onClick = { if (esAdmin) { model.guardar(c); onVolver() } },
                    enabled = esAdmin,
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(14.dp)
                ) { Text("Guardar y volver") }
            }
            item { Spacer(Modifier.height(12.dp)) }
        }
    }
}

@Composable
private fun Seccion(titulo: String) {
    Text(titulo, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleMedium,
        modifier = Modifier.padding(top = 8.dp))
}

@Composable
private fun CampoTexto(valor: String, etiqueta: String, habilitado: Boolean, cambiar: (String) -> Unit) {
    OutlinedTextField(
        value = valor, onValueChange = cambiar,
        modifier = Modifier.fillMaxWidth(), enabled = habilitado,
        label = { Text(etiqueta) }, singleLine = true,
        shape = RoundedCornerShape(14.dp)
    )
}

@Composable
private fun Interruptor(texto: String, nota: String?, valor: Boolean, habilitado: Boolean, cambiar: (Boolean) -> Unit) {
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
private fun AjustesLogo(c: ConfigRecibo, editable: Boolean, alCambiar: (ConfigRecibo) -> Unit) {
    Card(shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.4f))) {
        Column(modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(2.dp)) {
            // The size is a percentage of the paper width, limited to 20–100 and shown rounded to
            // a whole number.
            Deslizador("Tamaño", "${c.logoTamano.roundToInt()} % del ancho",
                c.logoTamano, 20f..100f, editable, "Pequeño", "Todo el ancho") { alCambiar(c.copy(logoTamano = it)) }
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
            Deslizador("Espacio arriba", "${mm(c.logoArriba)}", c.logoArriba, 0f..80f, editable, null, null) {
                alCambiar(c.copy(logoArriba = it))
            }
            Deslizador("Espacio abajo", "${mm(c.logoAbajo)}", c.logoAbajo, 0f..80f, editable, null, null) {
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
                TextButton(onClick = { alCambiar(c.copy(logoTamano = 60f, logoX = 0f, logoArriba = 0f, logoAbajo = 8f, logoContraste = 50f, logoTramado = false)) },
                    enabled = editable) { Text("Restaurar") }
            }
        }
    }
}

/** Puntos → milímetros (8 puntos = 1 mm). */
private fun mm(puntos: Float): String = "%.1f mm".format(Locale.US, puntos / 8f)
