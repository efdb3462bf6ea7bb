/*
 * Builds the body of the new-loan form inside a Compose column, reading and writing form state
 * held in MutableState values that are passed in from outside. A chip click or a text edit writes
 * straight into that state, and the next recomposition reads it back to decide which chip is
 * selected and which sections show. Error strings and the intento flag arrive already computed and
 * go to Campo for display. The private label composables and avisoInteres supply chip text and a
 * non-blocking hint under the interest field.
 */
package com.dalsavel.prestamo.ui.screens

import com.dalsavel.prestamo.domain.Cotizacion.Companion.dinero
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.dalsavel.prestamo.data.SaldoCapital
import com.dalsavel.prestamo.domain.Frecuencias
import com.dalsavel.prestamo.domain.PlanRenovacion
import com.dalsavel.prestamo.ui.theme.rojo
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.TemporalAdjusters
import java.util.Locale

/**
 * Keeps no state of its own. Plain values such as entregado, montoN and the e* messages are fixed
 * for one instance, so the caller must build a new instance to refresh them, while the
 * MutableState fields persist across recompositions.
 */
class NuevoPrestamoFormContent(
    private val capitales: List<SaldoCapital>,
    private val plan: PlanRenovacion?,
    private val entregado: Double,
    private val montoN: Double?,
    private val eCapital: String?,
    private val vm: NuevoPrestamoViewModel,
    private val eMonto: String?,
    private val capitalId: MutableState<Long?>,
    private val deudorElegidoId: MutableState<Long?>,
    private val renovar: MutableState<Boolean>,
    private val interes: MutableState<String>,
    private val monto: MutableState<String>,
    private val intento: MutableState<Boolean>,
    private val eInteres: String?,
    private val eCuotas: String?,
    private val cuotas: MutableState<String>,
    private val frecuencia: MutableState<String>,
    private val saltarDomingos: MutableState<Boolean>,
    private val diaCobro: MutableState<Int>,
    private val tipoRecargo: MutableState<String>,
    private val eRecargo: String?,
    private val valorRecargo: MutableState<String>,
    private val diasGracia: MutableState<String>,
) {
    @Composable
    fun ColumnScope.Content() {
            if (capitales.isNotEmpty()) {
                Text("Sale del capital", style = MaterialTheme.typography.labelLarge)
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    capitales.forEach {
                        FilterChip(
                            selected = capitalId.value == it.capital.id,
                            onClick = { capitalId.value = it.capital.id },
                            label = { CapitalLabel(it) },
                        )
                    }
                }
                plan?.let {
                    // The cash note needs a renewal plan and a difference between entregado and
                    // the typed amount, with a null montoN counted as 0.0. For example, entregado
                    // 5000 with the amount field empty still shows the note.
                    if (entregado != (montoN ?: 0.0)) {
                        Text(
                            "Efectivo que recibe el cliente: ${dinero(entregado)}",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                eCapital?.let {
                    Text(it, color = rojo, style = MaterialTheme.typography.bodySmall)
                }
            }
            // Interés sugerido por el historial del cliente.
            vm.interesSugerido?.let { sug ->
                // En la renovación no se ofrece el sugerido.
                if (deudorElegidoId.value != null && !renovar.value) Row(verticalAlignment = Alignment.CenterVertically) {
                    // removeSuffix(".0") trims whole rates, so 10.0 prints as "10" while 12.5
                    // stays "12.5".
                    Text(
                        "Sugerido por historial (puntaje ${vm.puntajeSugerido}): ${sug.toString().removeSuffix(".0")}%",
                        style = MaterialTheme.typography.bodySmall,
                        modifier = Modifier.weight(1f),
                    )
                    // Writes the same trimmed text into the field, so it shows "10" rather than
                    // "10.0".
                    TextButton(onClick = { interes.value = sug.toString().removeSuffix(".0") }) {
                        Text("Usar")
                    }
                }
            }
            val entregaLabel = if (renovar.value) "Monto nuevo a prestar" else "Monto prestado"
            Campo(
                monto.value, { monto.value = it },
                entregaLabel, eMonto, intento.value, keyboardType = KeyboardType.Decimal, decimal = true,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Campo(
                    interes.value, { interes.value = it.filter { c -> c.isDigit() || c == '.' } },
                    "Interés %", eInteres, intento.value, Modifier.weight(1f), keyboardType = KeyboardType.Decimal,
                    supporting = avisoInteres(interes.value),
                )
                Campo(
                    cuotas.value, { c -> cuotas.value = c.filter { it.isDigit() }.take(3) },
                    "Cuotas", eCuotas, intento.value, Modifier.weight(1f), keyboardType = KeyboardType.Number,
                )
            }
            Text("Frecuencia de cobro", style = MaterialTheme.typography.labelLarge)
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Each option is a key/label pair. The key is what gets stored, and the DIARIO and
                // SEMANAL checks below compare against it.
                Frecuencias.opciones.forEach { (clave, etiqueta) ->
                    FilterChip(
                        selected = frecuencia.value == clave,
                        onClick = { frecuencia.value = clave },
                        label = { FrecuenciaLabel(etiqueta) },
                    )
                }
            }
            if (frecuencia.value == "DIARIO") {
                // Opción solo de préstamos diarios.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("Saltar los domingos", modifier = Modifier.weight(1f))
                    Switch(checked = saltarDomingos.value, onCheckedChange = { saltarDomingos.value = it })
                }
            }
            if (frecuencia.value == "SEMANAL") {
                Text("Día de cobro", style = MaterialTheme.typography.labelLarge)
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    val dias = listOf("Lun", "Mar", "Mié", "Jue", "Vie", "Sáb", "Dom")
                    dias.forEachIndexed { i, dia ->
                        FilterChip(
                            selected = diaCobro.value == i + 1,
                            onClick = { diaCobro.value = i + 1 },
                            label = { DiaLabel(dia) },
                        )
                    }
                }
                // Confirmación de cuándo cae el primer cobro con el día elegido.
                val primero = LocalDate.now().with(TemporalAdjusters.next(DayOfWeek.of(diaCobro.value)))
                // TemporalAdjusters.next always moves strictly forward, so choosing today's
                // weekday shows the date seven days ahead. The es-DO locale produces Spanish
                // weekday and month names in a "<weekday> <day> de <month>" shape.
                Text(
                    "Primer cobro: ${primero.format(DateTimeFormatter.ofPattern("EEEE d 'de' MMMM", Locale("es", "DO")))}",
                    color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // Qué se cobra cuando una cuota se liquida después de su vencimiento.
            Text("Recargo por tardanza", style = MaterialTheme.typography.labelLarge)
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // These keys are what tipoRecargo stores. NINGUNO hides the value and grace-day
                // fields below.
                listOf(
                    "NINGUNO" to "Ninguno",
                    "PORCENTAJE" to "Porcentaje",
                    "FIJO" to "Monto fijo",
                ).forEach { (clave, etiqueta) ->
                    FilterChip(
                        selected = tipoRecargo.value == clave,
                        onClick = { tipoRecargo.value = clave },
                        label = { RecargoLabel(etiqueta) },
                    )
                }
            }
            if (tipoRecargo.value != "NINGUNO") {
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    Campo(
                        valorRecargo.value, {
                            // For PORCENTAJE the text is reduced to digits and dots, while for
                            // FIJO it is passed through unchanged and Campo receives decimal =
                            // true instead.
                            valorRecargo.value = if (tipoRecargo.value != "FIJO") {
                                it.filter { c -> c.isDigit() || c == '.' }
                            } else it
                        },
                        if (tipoRecargo.value == "PORCENTAJE") "Recargo %" else "Recargo",
                        eRecargo, intento.value, Modifier.weight(1f), keyboardType = KeyboardType.Decimal,
                        decimal = tipoRecargo.value == "FIJO",
                    )
                    // Grace days keep only digits, at most two, so the range is 0 to 99 and
                    // pasting "120" leaves "12".
                    Campo(
                        diasGracia.value, { diasGracia.value = it.filter(Char::isDigit).take(2) },
                        "Días de gracia", null, intento.value, Modifier.weight(1f),
                        keyboardType = KeyboardType.Number,
                    )
                }
            }
    }
}

@Composable
private fun CapitalLabel(sc: SaldoCapital) {
    // Shows the capital's name next to its available balance formatted by dinero, so the user can
    // compare funds before choosing.
    Text("${sc.capital.nombre} · ${dinero(sc.disponible)}")
}

@Composable
private fun FrecuenciaLabel(etiqueta: String) = Text(etiqueta)

@Composable
private fun DiaLabel(dia: String) = Text(dia)

@Composable
private fun RecargoLabel(etiqueta: String) = Text(etiqueta)

/** Aviso bajo el interés cuando la tasa escrita es inusual (no impide guardar). */
private fun avisoInteres(interes: String): String? {
    // Empty or unparsable text returns null, so no hint is shown while the field is blank or
    // malformed.
    val n = interes.toDoubleOrNull() ?: return null
    return when {
        // Exactly zero gets the no-interest note. A negative rate cannot be typed, because the
        // input filter removes '-'.
        n == 0.0 -> "Sin interés: el cliente solo devuelve el monto"
        // The check is strictly greater than 100: 100 gives no hint and 100.5 gives the warning.
        n > 100.0 -> "Interés mayor de 100 %: revisa que sea correcto"
        else -> null
    }
}
