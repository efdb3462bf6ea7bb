package com.dalsavel.prestamo.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.runtime.LaunchedEffect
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

/**
 * Holds no state of its own. Every edit goes into MutableState owned by the caller. The e* strings
 * are error texts that Campo shows when intento forces errors on.
 */
internal class TarjetaPasoContent(
    private val capitales: List<SaldoCapital>,
    private val eCapital: String?,
    private val eDebe: String,
    private val eMonto: String,
    private val eInteresA: String,
    private val eAtrasado: String,
    private val eProxima: String?,
    private val capitalA: Double?,
    private val interesPrimero: Double?,
    private val existente: MutableState<Boolean>,
    private val capitalId: MutableState<Long?>,
    private val debeHoy: MutableState<String>,
    private val intento: MutableState<Boolean>,
    private val monto: MutableState<String>,
    private val interesFijo: MutableState<Boolean>,
    private val interesFijoTxt: MutableState<String>,
    private val interes: MutableState<String>,
    private val frecuencia: MutableState<String>,
    private val abierto: MutableState<Boolean>,
    private val compuesto: MutableState<Boolean>,
    private val interesAtrasado: MutableState<String>,
    private val elegirProxima: MutableState<Boolean>,
    private val proxima: MutableState<LocalDate?>,
    private val atrasadoN: Double,
) {
    /**
     * Declared on ColumnScope so the caller lays these rows out inside its own Column.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        Text(
            text = "No tiene cuotas fijas: cada período se cobra el interés " +
                    "sobre lo que debe. Lo que pague de más baja el capital. " +
                    "Como mínimo debe pagar el interés del período.",
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.65f),
            style = MaterialTheme.typography.bodySmall)
        // Elegir el capital del que sale (o del que es parte) el préstamo
        if (capitales.isNotEmpty()) {
            Text(
                text = if (existente.value)
                    "Es parte del capital" else "Sale del capital",
                style = MaterialTheme.typography.labelLarge)
            Row(
                modifier = Modifier.horizontalScroll(
                    state = rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(space = 8.dp)) {
                capitales.forEach { c ->
                    val sel = capitalId.value == c.capital.id
                    FilterChip(selected = sel, onClick = {
                        capitalId.value = c.capital.id
                    }, label = {
                        Text(
                            text = "${c.capital.nombre}: " +
                                    "${c.saldoActual.fmtMoney} de " +
                                    "${c.capital.capitalInicial.fmtMoney}")
                    })
                }
            }
            // Only reachable when capitales is not empty, so an eCapital error has nowhere to show
            // without capitals.
            if (eCapital != null) Text(text = eCapital, color = rojo,
                style = MaterialTheme.typography.bodySmall)
        }
        // Importe: capital a prestar, o capital que ya debe si es parte
        if (existente.value) Campo(
            valor = debeHoy.value,
            onValor = { debeHoy.value = it },
            etiqueta = "Capital que debe hoy",
            error = eDebe,
            forzarError = intento.value,
            teclado = KeyboardType.Decimal,
            requerido = true) else Campo(valor = monto.value,
            onValor = { monto.value = it },
            etiqueta = "Capital a prestar", error = eMonto, forzarError =
                        intento.value, teclado = KeyboardType.Decimal,
            requerido = true)
        Text(text = "Interés de cada período",
            style = MaterialTheme.typography.labelLarge)
        Row(horizontalArrangement = Arrangement.spacedBy(space = 8.dp)) {
            // A single boolean drives both chips, so exactly one is always selected.
            FilterChip(
                selected = !interesFijo.value,
                onClick = {
                    interesFijo.value = false
                }, label = {
                    Text(text = "Por %")
                })
            FilterChip(selected = interesFijo.value,
                onClick = {
                    interesFijo.value = true
                }, label = {
                    Text(text = "Fijo \$")
                })
        }
        if (interesFijo.value) Campo(
            valor = interesFijoTxt.value,
            onValor = { interesFijoTxt.value = it },
            etiqueta = "Interés fijo por período", error = eInteresA,
            forzarError = intento.value, teclado = KeyboardType.Decimal,
            requerido = true) else Campo(valor = interes.value,
            onValor = { raw ->
                interes.value = raw.filter { it.isDigit() || it == '.' }
            }, etiqueta = "Interés % por período", error =
                        eInteresA, forzarError = intento.value, teclado
                            = KeyboardType.Decimal)
        Text(text = "Frecuencia",
            style = MaterialTheme.typography.labelLarge)
        Row(
            modifier = Modifier.horizontalScroll(
                state = rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(space = 8.dp)) {
            // Must stay consistent with the check below. Both exclude DIARIO by its code string.
            Frecuencias.opciones.filter { it.first != "DIARIO" }.forEach {
                (codigo, nombre) ->
                FilterChip(selected = frecuencia.value == codigo,
                    onClick = {
                        frecuencia.value = codigo
                    }, label = {
                        Text(text = nombre)
                    })
            }
        }
        // La frecuencia diaria no se ofrece en esta tarjeta
        LaunchedEffect(key1 = abierto.value) {
            // Runs each time abierto changes, and only acts when it is true. A DIARIO value
            // carried over from elsewhere has no chip in this card, so it is replaced by the first
            // non-daily option. first throws if every option is DIARIO.
            if (abierto.value && frecuencia.value == "DIARIO") {
                frecuencia.value =
                    Frecuencias.opciones.first { it.first != "DIARIO" }.first
            }
        }
        // Solo con interés por %: elegir simple o compuesto
        if (!interesFijo.value) Row(verticalAlignment =
            Alignment.CenterVertically, horizontalArrangement =
                        Arrangement.Start) {
            Column(
                modifier = Modifier.weight(weight = 1f)) {
                Text(text = "Interés compuesto",
                    style = MaterialTheme.typography.bodyMedium)
                Text(text = if (compuesto.value)
                    "Si no paga, el interés atrasado se suma y también " +
                            "gana interés." else "Simple: si no paga, el " +
                            "interés atrasado se acumula pero no gana " +
                            "más interés.", style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f))
            }
            Switch(checked = compuesto.value,
                onCheckedChange = {
                    compuesto.value = it
                })
        }
        // Back interest and the next due date apply only to a loan that is part of a capital.
        if (existente.value) {
            Campo(
                valor = interesAtrasado.value,
                onValor = { interesAtrasado.value = it },
                etiqueta = "Interés atrasado que ya debe (opcional)",
                error = eAtrasado, forzarError = intento.value,
                teclado = KeyboardType.Decimal, requerido = true)
            // Only raises elegirProxima. proxima is not changed here.
            OutlinedButton(onClick = {
                elegirProxima.value = true
            }, modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp)) {
                ProximaContent(proxima)
                chevron()
            }
            if (eProxima != null) Text(text = eProxima, color = rojo,
                style = MaterialTheme.typography.bodySmall)
        }
        // The summary appears only once both the capital and the first-period interest are known.
        // atrasadoN is passed through as given.
        if (capitalA != null && interesPrimero != null) Card(
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor =
                                                                    verde.copy(alpha = 0.10f))) {
            ResumenContent(interesPrimero, capitalA, atrasadoN, frecuencia,
                existente)
        }
    }
}
