/*
 * Shows the loan rules from the view model and lets only an administrator edit them, keeping each
 * value as a text field that is checked again on every recomposition. Stored values come from
 * model.reglas and seed one remembered string per field. Per-field range checks and two
 * cross-field ordering checks feed into valido, which enables the Save button. On save, the
 * strings are parsed into a Reglas and handed to model.guardar along with a callback that goes
 * back. For users who are not administrators, the fields stay read-only and the button is not
 * shown.
 */
package com.dalsavel.prestamo.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.Card
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalsavel.prestamo.data.Reglas
import com.dalsavel.prestamo.data.Sesion
import com.dalsavel.prestamo.ui.theme.rojo

/**
 * Pantalla "Reglas": los valores de los préstamos. Solo el administrador edita; los demás
 * solo las ven.
 */
@Composable
fun ReglasScreen(
    onVolver: () -> Unit,
    model: ReglasViewModel = viewModel(),
) {
    // Each new emission recomposes the screen. When the value differs from the remember key used
    // below, every field resets to it, so unsaved edits are dropped.
    val reglas by model.reglas.collectAsState()
    // Read once per composition. It controls read-only fields, the notice card and whether the
    // Save button exists. valido also requires it, so a non-administrator can never submit.
    val editable = Sesion.esAdmin

    // Estado editable de cada campo; se reinicia cuando cambian las reglas guardadas.
    var minPagado by remember(reglas) { mutableStateOf(reglas.minPagadoParaRenovar.toString()) }
    // Decimal fields start from Double.toString, so a stored 50.0 appears as "50.0"; that string
    // still passes pctError.
    var pena by remember(reglas) { mutableStateOf(reglas.penaRenovacion.toString()) }
    var puntaje by remember(reglas) { mutableStateOf(reglas.puntajeBuenPagador.toString()) }
    var buen by remember(reglas) { mutableStateOf(reglas.interesBuenPagador.toString()) }
    var reg by remember(reglas) { mutableStateOf(reglas.interesRegular.toString()) }
    var atr by remember(reglas) { mutableStateOf(reglas.interesConAtrasos.toString()) }
    var descuento by remember(reglas) { mutableStateOf(reglas.descuentoPagoTotal.toString()) }
    var tolerancia by remember(reglas) { mutableStateOf(reglas.toleranciaCierre.toString()) }

    // Errores por campo: recuadro rojo + texto bajo el campo.
    val errMin = pctError(minPagado)
    // pctError accepts 0 through 100 inclusive, so both 0 and 100 are valid percentages.
    val errPena = pctError(pena)
    val errBuen = pctError(buen)
    val errReg = pctError(reg)
    val errAtr = pctError(atr)
    val errDescuento = pctError(descuento)
    // An unparseable score becomes -1 and therefore fails the range check. Because input is capped
    // at three digits, values from 101 to 999 can be typed but are flagged.
    val errPuntaje = (puntaje.toIntOrNull() ?: -1).let { if (it in 0..100) null else "Debe estar entre 0 y 100" }
    // The input filter lets several dots through, so "1.2.3" fails to parse here and is reported
    // as not a valid number.
    val v = tolerancia.toDoubleOrNull()
    val errTolerancia = when {
        v == null -> "Número no válido"
        v < 0.0 -> "No puede ser negativa"
        // The limit is inclusive: 100000 is accepted, while 100000.5 is "Demasiado alta".
        v > 100_000.0 -> "Demasiado alta"
        else -> null
    }
    // Compatibilidad entre campos: el interés sugerido del buen pagador no puede superar el
    // del regular, y este no puede superar el de los clientes con atrasos. Se marca bajo el
    // campo que queda por debajo.
    val errOrdenReg =
        if (errBuen == null && errReg == null && (buen.toDoubleOrNull() ?: 0.0) > (reg.toDoubleOrNull() ?: 0.0))
            "No puede ser menor que el de buen pagador" else null
    // The ordering check runs only when both neighbouring fields are valid on their own, so one
    // field never shows two problems at once. Equal rates are allowed. For example, regular 10
    // with atrasos 8 flags the atrasos field.
    val errOrdenAtr =
        if (errReg == null && errAtr == null && (reg.toDoubleOrNull() ?: 0.0) > (atr.toDoubleOrNull() ?: 0.0))
            "No puede ser menor que el de regular" else null

    val valido = editable && listOf(
        errMin, errPena, errPuntaje, errBuen, errReg, errAtr,
        errOrdenReg, errOrdenAtr, errDescuento, errTolerancia,
    ).all { it == null }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {},
                navigationIcon = {
                    IconButton(onClick = onVolver) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.background,
                ),
            )
        },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        Column(
            Modifier
                .padding(padding)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The notice appears only in read-only mode, above the first section.
            if (!editable) {
                Card(shape = RoundedCornerShape(14.dp)) {
                    Text(
                        "Solo el administrador puede cambiar las reglas.",
                        modifier = Modifier.fillMaxWidth().padding(10.dp),
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
                    )
                }
            }

            Text(
                "Renovación",
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium,
            )
            // Typing keeps only digits and dots, so minus signs and commas are dropped as they are
            // entered. Negative values can therefore never be typed; pctError still reports a bad
            // format.
            CampoRegla(
                valor = minPagado,
                onValor = { minPagado = it.filter { c -> c.isDigit() || c == '.' } },
                etiqueta = "Mínimo pagado para renovar (%)",
                ayuda = "Porcentaje del préstamo actual que debe estar pagado.",
                editable = editable,
                error = errMin,
            )
            CampoRegla(
                valor = pena,
                onValor = { pena = it.filter { c -> c.isDigit() || c == '.' } },
                etiqueta = "Pena sugerida al saldo anterior (%)",
                ayuda = "Se sugiere al renovar; el administrador puede cambiarla en ese momento.",
                editable = editable,
                error = errPena,
            )

            Text(
                "Sugerencia según el historial",
                modifier = Modifier.padding(top = 8.dp),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium,
            )
            // Non-digits are removed before the first three characters are kept. Pasting "1234"
            // leaves "123", which the range check then rejects.
            CampoRegla(
                valor = puntaje,
                onValor = { puntaje = it.filter { c -> c.isDigit() }.take(3) },
                etiqueta = "Puntaje de buen pagador (0 a 100)",
                ayuda = "Desde este puntaje el cliente se considera buen pagador.",
                editable = editable,
                error = errPuntaje,
            )
            CampoRegla(
                valor = buen,
                onValor = { buen = it.filter { c -> c.isDigit() || c == '.' } },
                etiqueta = "Interés sugerido: buen pagador (%)",
                ayuda = "Se sugiere; el administrador puede cambiarlo.",
                editable = editable,
                error = errBuen,
            )
            // The field's own format or range error takes precedence; the ordering message shows
            // only once the field itself is valid.
            CampoRegla(
                valor = reg,
                onValor = { reg = it.filter { c -> c.isDigit() || c == '.' } },
                etiqueta = "Interés sugerido: regular (%)",
                ayuda = "Para clientes con historial regular.",
                editable = editable,
                error = errReg ?: errOrdenReg,
            )
            // The error here comes from comparison with the regular rate, not with the good-payer
            // rate.
            CampoRegla(
                valor = atr,
                onValor = { atr = it.filter { c -> c.isDigit() || c == '.' } },
                etiqueta = "Interés sugerido: con atrasos (%)",
                ayuda = "Para clientes que han tenido atrasos.",
                editable = editable,
                error = errAtr ?: errOrdenAtr,
            )

            Text(
                "Pago total",
                modifier = Modifier.padding(top = 8.dp),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium,
            )
            // Zero passes pctError, which matches the help text's meaning of no discount.
            CampoRegla(
                valor = descuento,
                onValor = { descuento = it.filter { c -> c.isDigit() || c == '.' } },
                etiqueta = "Descuento por pagar el total (%)",
                ayuda = "Se aplica solo al interés que falta. El capital nunca tiene descuento. 0 = sin descuento.",
                editable = editable,
                error = errDescuento,
            )

            Text(
                "Cierre de turno",
                modifier = Modifier.padding(top = 8.dp),
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.titleMedium,
            )
            // This uses the same digit-and-dot filter as the percentages but has its own limit, so
            // values above 100 are accepted here.
            CampoRegla(
                valor = tolerancia,
                onValor = { tolerancia = it.filter { c -> c.isDigit() || c == '.' } },
                etiqueta = "Diferencia permitida al cerrar (RD$)",
                ayuda = "Si lo contado se aleja más que esto de lo cobrado, el cierre queda para revisión.",
                editable = editable,
                error = errTolerancia,
            )

            // The button is left out entirely for non-administrators, not just disabled.
            if (editable) {
                // The fields are parsed only at click time, from the strings as they stand. The
                // trailing lambda passed to guardar returns to the previous screen; when it runs
                // is decided by guardar.
                Button(
                    onClick = {
                        model.guardar(
                            Reglas(
                                minPagadoParaRenovar = minPagado.toDouble(),
                                penaRenovacion = pena.toDouble(),
                                puntajeBuenPagador = puntaje.toInt(),
                                interesBuenPagador = buen.toDouble(),
                                interesRegular = reg.toDouble(),
                                interesConAtrasos = atr.toDouble(),
                                descuentoPagoTotal = descuento.toDouble(),
                                toleranciaCierre = tolerancia.toDouble(),
                            ),
                        ) { onVolver() }
                    },
                    enabled = valido,
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                    shape = RoundedCornerShape(14.dp),
                ) {
                    Text("Guardar", fontWeight = FontWeight.SemiBold)
                }
            }
            // Extra bottom space keeps the button clear of the end of the scrolled content.
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * Returns an error message or null. "12.5" gives null, "150" is out of range, and "1.2.3" is not a
 * valid number. The first failing check decides which message is returned.
 */
private fun pctError(s: String): String? {
    val v = s.toDoubleOrNull() ?: return "Número no válido"
    return if (v < 0.0 || v > 100.0) "Debe estar entre 0 y 100" else null
}

/**
 * A single rule field. The supporting line shows the error in rojo when there is one, and the help
 * text in a dimmed colour otherwise.
 */
@Composable
private fun CampoRegla(
    valor: String,
    onValor: (String) -> Unit,
    etiqueta: String,
    ayuda: String,
    editable: Boolean,
    error: String?,
) {
    // readOnly with enabled left true keeps read-only values at normal contrast and still
    // selectable. The decimal keyboard is used even for the score, so the caller's onValor filter
    // is what actually limits the characters.
    OutlinedTextField(
        value = valor,
        onValueChange = onValor,
        modifier = Modifier.fillMaxWidth(),
        readOnly = !editable,
        enabled = true,
        label = { Text(etiqueta) },
        supportingText = {
            val color = if (error != null) rojo
                else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
            Text(error ?: ayuda, color = color)
        },
        isError = error != null,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        singleLine = true,
        shape = RoundedCornerShape(14.dp),
    )
}
