/*
 * Draws the cash-closing screen: the cashier types the counted cash, the view model closes the
 * shift, and a result card replaces the form. CierreViewModel is loaded on entry. It supplies the
 * pending and history lists as flows, and the shift start and closing result as plain properties.
 * A null resultado selects the input form and a non-null one selects the summary card. Admins also
 * see the closings waiting for approval, each with an approve button. Everyone sees the history,
 * and FilaCierre draws both kinds of row.
 */
package com.dalsavel.prestamo.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalsavel.prestamo.data.CierreFila
import com.dalsavel.prestamo.data.Sesion
import com.dalsavel.prestamo.ui.theme.amarillo
import com.dalsavel.prestamo.ui.theme.rojo
import com.dalsavel.prestamo.ui.theme.verde
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Formats with US grouping and two decimals after the RD$ prefix, so 1234.5 gives "RD$ 1,234.50"
 * and -20 gives "RD$ -20.00".
 */
private fun dinero(v: Double): String = "RD$ " + String.format(Locale.US, "%,.2f", v)

/**
 * Turns epoch milliseconds into day/month/year hours:minutes with a Dominican Spanish locale in
 * the device's default time zone, building a new formatter on each call.
 */
private fun fechaHora(millis: Long): String =
    SimpleDateFormat("dd/MM/yyyy HH:mm", Locale("es", "DO")).format(Date(millis))

/** Texto de cada estado de un cierre. */
private fun nombreEstado(estado: String): String = when (estado) {
    "REVISION" -> "Pendiente de aprobación"
    "APROBADO" -> "Aprobado"
    else -> "Cerrado"
}

/**
 * Cierre de caja: el cobrador cuenta el efectivo, lo compara con lo cobrado en su turno y cierra.
 * Una diferencia fuera de la tolerancia queda pendiente hasta que un administrador la apruebe.
 */
@Composable
fun CierreScreen(onBack: () -> Unit, vm: CierreViewModel = viewModel()) {
    // Keyed on Unit, so cargar runs once each time this screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { vm.cargar() }
    val pendientes by vm.pendientes.collectAsState()
    val historial by vm.historial.collectAsState()
    // Held with remember, not rememberSaveable, so the typed amount does not survive a
    // configuration change.
    var contado by remember { mutableStateOf("") }
    val resultado = vm.resultado

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Cierre de caja", fontWeight = FontWeight.Bold) },
                navigationIcon = { IconButton(onClick = onBack) { Icon(Icons.Filled.ArrowBack, "Volver") } },
            )
        },
    ) { pad ->
        Column(
            Modifier.padding(pad).fillMaxSize().verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            if (resultado == null) {
                vm.inicio?.let { Text("Turno desde ${fechaHora(it)}", style = MaterialTheme.typography.bodySmall) }
                OutlinedTextField(
                    value = contado,
                    onValueChange = { contado = it.filter { c -> c.isDigit() || c == '.' } },
                    label = { Text("Efectivo contado") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                // Enabled only while the text parses. The click parses it again and passes that
                // value to cerrar, so an empty field or a lone "." never reaches the view model.
                Button(
                    onClick = { contado.toDoubleOrNull()?.let { vm.cerrar(it) } },
                    enabled = contado.toDoubleOrNull() != null,
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("Cerrar caja") }
            } else {
                Card(shape = RoundedCornerShape(14.dp)) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Text("Esperado: ${dinero(resultado.esperado)}")
                        Text("Contado: ${dinero(resultado.contado)}")
                        // A negative difference (less cash than expected) is red, and zero or a
                        // surplus is green.
                        Text(
                            "Diferencia: ${dinero(resultado.diferencia)}",
                            color = if (resultado.diferencia < 0) rojo else verde, fontWeight = FontWeight.Bold,
                        )
                        // Only REVISION is yellow; APROBADO and every other state are green.
                        Text(
                            nombreEstado(resultado.estado),
                            color = if (resultado.estado == "REVISION") amarillo else verde,
                        )
                    }
                }
                // The local text is cleared before reiniciar, so the next form starts empty.
                OutlinedButton(onClick = { contado = ""; vm.reiniciar() }, modifier = Modifier.fillMaxWidth()) {
                    Text("Nuevo turno")
                }
            }

            // Admin-only block. Each pending row's Aprobar button passes that closing's id to
            // aprobar.
            if (Sesion.esAdmin) {
                Text("Por aprobar", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                if (pendientes.isEmpty()) Text("No hay cierres por aprobar.", style = MaterialTheme.typography.bodySmall)
                for (f in pendientes) {
                    FilaCierre(f) { TextButton(onClick = { vm.aprobar(f.id) }) { Text("Aprobar") } }
                }
            }

            Text("Historial", style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
            if (historial.isEmpty()) Text("Sin cierres todavía.", style = MaterialTheme.typography.bodySmall)
            // History rows get an empty action slot, so they show no button.
            for (f in historial) FilaCierre(f) {}
        }
    }
}

/**
 * Draws one closing as cobrador and end time, then the three amounts, then the state label, with
 * accion in the trailing slot.
 */
@Composable
private fun FilaCierre(f: CierreFila, accion: @Composable () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // weight(1f) takes the width left over after accion, which keeps the action at the end of
        // the row.
        Column(Modifier.weight(1f)) {
            Text("${f.cobrador} · ${fechaHora(f.fin)}", style = MaterialTheme.typography.bodyMedium)
            Text(
                "Esperado ${dinero(f.esperado)} · contado ${dinero(f.contado)} · diferencia ${dinero(f.diferencia)}",
                style = MaterialTheme.typography.bodySmall,
            )
            Text(nombreEstado(f.estado), style = MaterialTheme.typography.labelSmall,
                color = if (f.estado == "REVISION") amarillo else verde)
        }
        accion()
    }
}
