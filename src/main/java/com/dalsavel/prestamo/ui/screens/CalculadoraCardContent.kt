/*
 * Renders the loan calculator card's input form, where each field and chip reads from and writes
 * straight back to Compose state objects passed in by the caller. The `modo` value picks one of
 * three input layouts: start from an amount, start from a payment the borrower can afford, or
 * compare three plans for one amount. After that layout come the payment frequency chips, the
 * options that depend on the chosen frequency, and a start-date button. All numeric input goes
 * through the private `CampoNumero`, which cleans each keystroke before it reaches the state.
 */
package com.dalsavel.prestamo.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.VisualTransformation
import com.dalsavel.prestamo.domain.Frecuencias
import com.dalsavel.prestamo.ui.components.MascaraMonto
import com.dalsavel.prestamo.ui.components.limpiarMonto

import java.time.LocalDate

/**
 * The class owns no state. It only reads and writes the holders it is given, so the caller sees
 * every edit as soon as it happens and can recompute from them.
 */
internal class CalculadoraCardContent(
    private val monto: MutableState<String>,
    private val cuotaDeseada: MutableState<String>,
    private val modo: MutableState<Int>,
    private val interes: MutableState<String>,
    private val cuotas: MutableState<String>,
    private val planesCuotas: SnapshotStateList<String>,
    private val planesInteres: SnapshotStateList<String>,
    private val frecuencia: MutableState<String>,
    private val saltarDomingos: MutableState<Boolean>,
    private val diaCobro: MutableState<Int>,
    private val elegirFecha: MutableState<Boolean>,
    private val inicio: MutableState<LocalDate>,
) {

    // Contenido de la tarjeta; el ColumnScope de la tarjeta no se usa
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        // The `cardScope` parameter is ignored. This Column supplies the card's padding and the 10
        // dp spacing between rows.
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {

            // ===== opciones según modo =====
            when (modo.value) {
                // Modes 0 and 1 bind the interest and installment fields to the same `interes` and
                // `cuotas` states, so those values carry over when the user switches modes.
                0 -> {  // a partir del monto
                    CampoNumero(monto.value, "Monto a prestar", conPuntos = true) { monto.value = it }
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        CampoNumero(
                            interes.value,
                            "Interés %",
                            Modifier.weight(1f)
                        ) { interes.value = it }
                        CampoNumero(
                            cuotas.value,
                            "Cuotas",
                            Modifier.weight(1f),
                            entero = true
                        ) { cuotas.value = it }
                    }
                }
                // Only the first field differs from mode 0: it writes `cuotaDeseada` instead of
                // `monto`, and both keep the thousands mask.
                1 -> {  // a partir de la cuota
                    CampoNumero(
                        cuotaDeseada.value,
                        "Cuota que puede pagar",
                        conPuntos = true
                    ) { cuotaDeseada.value = it }
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                        CampoNumero(
                            interes.value,
                            "Interés %",
                            Modifier.weight(1f)
                        ) { interes.value = it }
                        CampoNumero(
                            cuotas.value,
                            "Cuotas",
                            Modifier.weight(1f),
                            entero = true
                        ) { cuotas.value = it }
                    }
                }
                else -> {  // Comparar planes
                    // Any `modo` value other than 0 or 1 falls into this branch, negative values
                    // included.
                    CampoNumero(monto.value, "Monto a prestar", conPuntos = true) { monto.value = it }
                    Text("Planes a comparar", style = MaterialTheme.typography.labelLarge)
                    // The three rows always index 0, 1 and 2, so `planesCuotas` and
                    // `planesInteres` must each hold at least three entries or this throws an
                    // index error.
                    for (i in 0 until 3) {
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(10.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // The row label comes from character arithmetic: i = 0, 1, 2 gives
                            // "A", "B", "C".
                            Text(('A' + i).toString(), modifier = Modifier.width(18.dp), fontWeight = FontWeight.Bold)
                            CampoNumero(
                                planesCuotas[i],
                                "Cuotas",
                                Modifier.weight(1f),
                                entero = true
                            ) { planesCuotas[i] = it }
                            CampoNumero(
                                planesInteres[i],
                                "Interés %",
                                Modifier.weight(1f)
                            ) { planesInteres[i] = it }
                        }
                    }
                }
            }

            // ===== frecuencia + inicio =====
            Text("Frecuencia", style = MaterialTheme.typography.labelLarge)
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Each option is taken apart into a code and a display name. A tap stores only the
                // code, and that code is compared with the strings "DIARIO" and "SEMANAL" below.
                for ((codigo, nombre) in Frecuencias.opciones) {
                    FilterChip(
                        selected = frecuencia.value == codigo,
                        onClick = { frecuencia.value = codigo },
                        label = { Text(nombre) }
                    )
                }
            }

            // The switch appears only for the daily frequency. `saltarDomingos` keeps its value
            // when it is hidden and is not reset here.
            if (frecuencia.value == "DIARIO") {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    Text("No cobrar los domingos", modifier = Modifier.weight(1f))
                    Switch(checked = saltarDomingos.value, onCheckedChange = { saltarDomingos.value = it })
                }
            }

            if (frecuencia.value == "SEMANAL") {
                Text("Día de cobro", style = MaterialTheme.typography.labelLarge)
                // Days are stored 1 to 7 in the order shown, so tapping "J" (i = 3) sets
                // `diaCobro` to 4 and tapping "D" sets it to 7.
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                    listOf("L", "M", "X", "J", "V", "S", "D").forEachIndexed { i, d ->
                        FilterChip(
                            selected = diaCobro.value == i + 1,
                            onClick = { diaCobro.value = i + 1 },
                            label = { Text(d) }
                        )
                    }
                }
            }

            // The button only raises the `elegirFecha` flag. Whoever observes that flag must show
            // the picker and write the chosen date back into `inicio`.
            OutlinedButton(onClick = { elegirFecha.value = true }, shape = RoundedCornerShape(12.dp)) {
                FechaInicioContent(inicio)
            }
        }
    }
}

/** Campo numérico; [conPuntos] muestra los miles y [entero] acepta solo dígitos. */
@Composable
private fun CampoNumero(
    valor: String,
    etiqueta: String,
    modifier: Modifier = Modifier.fillMaxWidth(),
    conPuntos: Boolean = false,
    entero: Boolean = false,
    onCambio: (String) -> Unit
) {
    // The checks run in a fixed order, so `entero` takes precedence over `conPuntos`. Integer
    // fields keep digits only, capped at 6: "12a345678" becomes "123456". Masked fields are
    // cleaned by `limpiarMonto`, and `MascaraMonto` only changes how the text is shown. Other
    // fields keep digits and dots, capped at 12 characters: "7.5%" becomes "7.5". Only integer
    // fields request the plain number keyboard; all others ask for the decimal one.
    OutlinedTextField(
        value = valor,
        onValueChange = {
            onCambio(
                if (entero) it.filter { c -> c.isDigit() }.take(6)
                else if (conPuntos) limpiarMonto(it)
                else it.filter { c -> c.isDigit() || c == '.' }.take(12)
            )
        },
        label = { Text(etiqueta) },
        singleLine = true,
        shape = RoundedCornerShape(14.dp),
        visualTransformation = if (conPuntos) MascaraMonto else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = if (entero) KeyboardType.Number else KeyboardType.Decimal),
        modifier = modifier
    )
}
