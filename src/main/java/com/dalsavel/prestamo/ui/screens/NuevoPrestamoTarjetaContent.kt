/*
 * Renders the form for recording a loan that is already outstanding, as a composable content block
 * for a column. Every input writes straight into the MutableState fields it was given, so the
 * owner of that state sees each edit and recomposes this block. The error strings, the parsed
 * numbers and cuotaEx arrive precomputed and are only displayed here. intento is read and handed
 * to each Campo but never changed here, and the block itself validates nothing and saves nothing.
 */
package com.dalsavel.prestamo.ui.screens

import com.dalsavel.prestamo.domain.Cotizacion.Companion.dinero
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.dalsavel.prestamo.data.SaldoCapital
import com.dalsavel.prestamo.domain.Frecuencias
import com.dalsavel.prestamo.ui.theme.rojo
import com.dalsavel.prestamo.ui.theme.verde
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.ui.text.font.FontWeight
import com.dalsavel.prestamo.domain.CalculadoraPrestamo
import com.dalsavel.prestamo.domain.PrestamoExistente

/**
 * Fields prefixed with e are messages the caller has already worked out; a null one simply shows
 * no error line.
 */
class NuevoPrestamoTarjetaContent(
    private val capitales: List<SaldoCapital>,
    private val eCapital: String?,
    private val eDebe: String?,
    private val eGanancia: String?,
    private val eFaltan: String?,
    private val eProxima: String?,
    private val cuotaEx: Double?,
    private val capitalId: MutableState<Long?>,
    private val debeHoy: MutableState<String>,
    private val intento: MutableState<Boolean>,
    private val gananciaEx: MutableState<String>,
    private val faltan: MutableState<String>,
    private val frecuencia: MutableState<String>,
    private val saltarDomingos: MutableState<Boolean>,
    private val elegirProxima: MutableState<Boolean>,
    private val proxima: MutableState<LocalDate>,
    private val faltanN: Int?,
    private val debeN: Double?,
    private val ganN: Double?
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        Text(
            "Empieza desde lo que el cliente te debe hoy. No sale dinero del capital: ese préstamo ya estaba en la calle.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.65f)
        )
        // With no capitals the whole selector, including its error message, is left out, so
        // capitalId keeps whatever value the caller set.
        if (capitales.isNotEmpty()) {
            Text("Es parte del capital", style = MaterialTheme.typography.labelLarge)
            Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                capitales.forEach { sc ->
                    FilterChip(
                        selected = capitalId.value == sc.capital.id,
                        onClick = { capitalId.value = sc.capital.id },
                        label = { CapitalChipLabel(sc) }
                    )
                }
            }
            eCapital?.let { Text(it, color = rojo, style = MaterialTheme.typography.bodySmall) }
        }
        // The raw text is stored as typed; turning it into a number is left to whoever builds
        // debeN.
        Campo(
            value = debeHoy.value,
            onChange = { debeHoy.value = it },
            label = "Debe hoy (total)",
            error = eDebe,
            intento = intento.value,
            keyboardType = KeyboardType.Decimal,
            decimal = true
        )
        Campo(
            value = gananciaEx.value,
            onChange = { gananciaEx.value = it },
            label = "De eso, ¿cuánto es ganancia? (opcional)",
            error = eGanancia,
            intento = intento.value,
            keyboardType = KeyboardType.Decimal,
            decimal = true
        )
        Text(
            text = "La ganancia es el interés que todavía falta cobrar. Si la dejas vacía, todo cuenta como capital.",
            style = MaterialTheme.typography.labelSmall,
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
        )
        // Solo dígitos, como mucho 3
        Campo(faltan.value, { faltan.value = it.filter(Char::isDigit).take(3) },
            "Cuotas que faltan", eFaltan, intento.value, keyboardType = KeyboardType.Number)
        Text("Frecuencia de cobro", style = MaterialTheme.typography.labelLarge)
        Row(
            modifier = Modifier.horizontalScroll(rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Each option is destructured into a code and a label; the code is what gets stored in
            // frecuencia and compared for selection, while the label is only shown.
            Frecuencias.opciones.forEach { (codigo, etiqueta) ->
                FilterChip(
                    selected = frecuencia.value == codigo,
                    onClick = { frecuencia.value = codigo },
                    label = { PasoChipLabel(etiqueta) }
                )
            }
        }
        // The switch appears only for the "DIARIO" code. Hiding it does not reset saltarDomingos,
        // so a value chosen earlier stays in the state after switching to another frequency.
        if (frecuencia.value == "DIARIO") {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Saltar los domingos", modifier = Modifier.weight(1f))
                Switch(saltarDomingos.value, { saltarDomingos.value = it })
            }
        }
        // Tapping only sets elegirProxima to true; showing a picker and updating proxima are up to
        // the state owner, and the button always shows the current proxima value.
        OutlinedButton(
            onClick = { elegirProxima.value = true },
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(12.dp)
        ) { ProximaButtonContent(proxima.value) }
        eProxima?.let { Text(it, color = rojo, style = MaterialTheme.typography.bodySmall) }

        // The summary card appears only when cuotaEx is non-null; faltanN, debeN and ganN are
        // passed through unchanged, so any of them may still be null inside it.
        cuotaEx?.let { c ->
            Card(
                shape = RoundedCornerShape(12.dp),
                colors = CardDefaults.cardColors(
                    containerColor = verde.copy(alpha = 0.10f)
                )
            ) {
                CuotaExCardContent(faltanN, c, debeN, ganN)
            }
        }
    }

}

@Composable
private fun CapitalChipLabel(sc: SaldoCapital) {
    Text("${sc.capital.nombre} · ${dinero(sc.disponible)}")
}

@Composable
private fun PasoChipLabel(etiqueta: String) = Text(etiqueta)

@Composable
private fun ProximaButtonContent(proxima: LocalDate) {
    Text("Próxima cuota: ${proxima.format(DateTimeFormatter.ofPattern("EEEE d 'de' MMMM", Locale("es", "DO")))}")
}

/** Lo que queda: cuotas que faltan, su valor, y cuánto es capital y cuánto ganancia. */
@Composable
private fun CuotaExCardContent(faltanN: Int?, cuota: Double, debeN: Double?, ganN: Double?) {
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("${faltanN ?: 0} cuotas de ${dinero(cuota)}", style = MaterialTheme.typography.bodyMedium,
            fontWeight = FontWeight.SemiBold)
        debeN?.let { d ->
            val partes = PrestamoExistente.partes(d, ganN)
            Text("Capital ${dinero(partes.capital)} · ganancia ${dinero(CalculadoraPrestamo.redondear(d - partes.capital))}",
                style = MaterialTheme.typography.bodySmall)
        }
    }
}
