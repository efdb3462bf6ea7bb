/*
 * Renders the body of a loan calculator screen with three modes, chosen by chips and kept in modo,
 * over input state shared through MutableState fields. Calling the instance with the scaffold
 * padding picks a branch from modo. Mode 1 works out a principal from a desired payment with
 * Cotizacion.montoParaCuota. Mode 2 builds up to three quotes with calcularCotizacion and a
 * shareable message. Any other value shows the quote passed in as actual, with its actions and
 * installment table. Choosing a result in modes 1 or 2 writes back into monto, or into cuotas and
 * interes, and sets modo to 0, which hands the values to the single-quote view. Image sharing runs
 * on a background dispatcher and sets trabajando, which disables the image buttons.
 */
package com.dalsavel.prestamo.ui.screens

import android.content.Context
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Chat
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp

import com.dalsavel.prestamo.data.ConfigRecibo
import com.dalsavel.prestamo.domain.Cotizacion
import com.dalsavel.prestamo.domain.CotizacionPendiente

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import com.dalsavel.prestamo.exportar.ExportarExcel

import java.time.LocalDate
import java.util.Locale

/**
 * Bundles the screen's state holders and collaborators so the composable body can read and write
 * them; the state objects come from the constructor, so writes made here are seen by anything else
 * holding the same objects.
 */
internal class CalculadoraScreenContent(
    private val actual: Cotizacion?,
    private val scope: CoroutineScope,
    private val context: Context,
    private val config: State<ConfigRecibo>,
    private val portapapeles: ClipboardManager,
    private val onCrearPrestamo: (() -> Unit)?,
    private val monto: MutableState<String>,
    private val modo: MutableState<Int>,
    private val cuotas: MutableState<String>,
    private val interes: MutableState<String>,
    private val cuotaDeseada: MutableState<String>,
    private val planesCuotas: SnapshotStateList<String>,
    private val planesInteres: SnapshotStateList<String>,
    private val frecuencia: MutableState<String>,
    private val saltarDomingos: MutableState<Boolean>,
    private val diaCobro: MutableState<Int>,
    private val elegirFecha: MutableState<Boolean>,
    private val inicio: MutableState<LocalDate>,
    private val trabajando: MutableState<Boolean>,
    private val snack: SnackbarHostState
) {
    /**
     * As an invoke operator, the instance can be called like a composable function with the
     * padding supplied by the surrounding scaffold.
     */
    @Composable
    operator fun invoke(padding: PaddingValues) {
val cotizacionActual = actual
        // Reading config.value during composition subscribes this body to config, so the
        // comparison message header is rebuilt when the company name changes.
        val configActual = config.value
Column(
            modifier = Modifier
                .padding(padding)
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Tres formas de usar la calculadora.
            Row(
                Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The chip index is the mode value, so this list order must match the when below:
                // 0 calculates the payment, 1 asks how much to lend, 2 compares plans.
                listOf("Calcular cuota", "¿Cuánto prestar?", "Comparar planes")
                    .forEachIndexed { i, etiqueta ->
                        FilterChip(
                            selected = modo.value == i,
                            onClick = { modo.value = i },
                            label = { Text(etiqueta) }
                        )
                    }
            }

            Card(
                shape = RoundedCornerShape(18.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface)
            ) {
                // The card receives the state holders themselves, so edits made inside it reach
                // the branch below on the next recomposition.
                CalculadoraCard(monto, cuotaDeseada, modo, interes, cuotas, planesCuotas, planesInteres,
                    frecuencia, saltarDomingos, diaCobro, elegirFecha, inicio)
            }

            when (modo.value) {
                1 -> { // ¿Cuánto prestar?
                    val deseada = numero(cuotaDeseada.value)
                    val tasaNum = numero(interes.value)
                    val cuotasNum = cuotas.value.trim().toIntOrNull()
                    // Only a null interest is rejected, so a zero or negative rate still reaches
                    // the calculation; a desired payment of 0 or a count of 0 shows the hint
                    // instead.
                    if (deseada == null || tasaNum == null || cuotasNum == null ||
                        deseada <= 0 || cuotasNum <= 0
                    ) {
                        Aviso("Escribe la cuota que puede pagar, el interés y la cantidad de cuotas.")
                    } else {
                        // The returned pair is destructured by position: the first component
                        // becomes principal and the second maxPago, and the button below copies
                        // maxPago into the amount.
                        val (principal, maxPago) = Cotizacion.montoParaCuota(
                            deseada, tasaNum, cuotasNum
                        )
                        Card(
                            shape = RoundedCornerShape(20.dp),
                            colors = CardDefaults.cardColors(
                                containerColor = MaterialTheme.colorScheme.primary
                            )
                        ) {
                            CalculadoraCardResultado(maxPago, principal, deseada)
                        }
                        // Tapping writes maxPago with no decimals in Locale.US, for example
                        // 12345.6 becomes "12346", then switches to mode 0 so the amount is shown
                        // as a normal quote; the button is disabled when maxPago is zero or less.
                        Button(
                            onClick = {
                                monto.value = String.format(Locale.US, "%.0f", maxPago)
                                modo.value = 0
                            },
                            modifier = Modifier.fillMaxWidth(),
                            enabled = maxPago > 0,
                            shape = RoundedCornerShape(14.dp)
                        ) { CalculadoraBotonCuota(maxPago) }
                    }
                }
                2 -> { // Comparar planes
                    val principal = numero(monto.value)
                    // Always builds exactly three entries by indexing 0..2, so planesCuotas and
                    // planesInteres must each hold at least three items; a blank or non-numeric
                    // count gives a null count for that plan.
                    val planes = (0..2).map { i ->
                        calcularCotizacion(
                            frecuencia, saltarDomingos, diaCobro, inicio,
                            principal, numero(planesInteres[i]), planesCuotas[i].trim().toIntOrNull()
                        )
                    }
                    // The hint appears only when every plan failed; otherwise Comparacion gets the
                    // full list, nulls included, so positions stay aligned with the plan inputs.
                    if (planes.all { it == null }) {
                        Aviso("Escribe el monto y al menos un plan.")
                    } else {
                    Comparacion(planes) { elegido ->
                        cuotas.value = elegido.cuotas.toString()
                        // The formatted percentage loses its " %" suffix so it fits back into the
                        // interest field; if porcentaje returns text without that suffix,
                        // removeSuffix leaves it unchanged.
                        interes.value = Cotizacion.porcentaje(elegido.tasa).removeSuffix(" %")
                        modo.value = 0
                    }
                    // Compartir las opciones: un mensaje dedicado, no el
                    // texto de un solo plan.
                    val mensaje = buildString {
                        // The company name is added only when it is not blank, wrapped in
                        // asterisks, which WhatsApp renders as bold.
                        if (configActual.nombreEmpresa.isNotBlank()) {
                            append("*${configActual.nombreEmpresa.trim()}*\n")
                        }
                        // A missing principal is formatted as 0.0, so the message still builds
                        // even though the plans themselves could not be computed from it.
                        append("Opciones para un préstamo de *${Cotizacion.dinero(principal ?: 0.0)}*\n\n")
                        // Letters come from 'A' + i, so each keeps its plan's slot: if only plans
                        // 0 and 2 are valid, the lines read A) and C).
                        planes.forEachIndexed { i, plan ->
                            plan?.let {
                                append(
                                    "${('A' + i)}) ${it.cuotas} cuotas ${it.textoFrecuencia()} de " +
                                        "*${Cotizacion.dinero(it.cuotaNormal)}* · total " +
                                        "${Cotizacion.dinero(it.resumen.totalAPagar)}\n"
                                )
                            }
                        }
                        // Underscores mark the closing disclaimer as italic in WhatsApp
                        // formatting.
                        append("\n_Cotización informativa, sujeta a aprobación._")
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // A null attachment makes this send text only, unlike the image path,
                        // which passes a generated file.
                        Button(
                            onClick = { enviarWhatsApp(context, mensaje, null) },
                            modifier = Modifier.weight(1f),
                            shape = RoundedCornerShape(14.dp)
                        ) { Icon(Icons.Default.Chat, null); Spacer(Modifier.width(8.dp)); Text("WhatsApp") }
                        // Copies the same comparison text and launches a snackbar confirmation in
                        // scope without waiting for it.
                        OutlinedButton(
                            onClick = {
                                portapapeles.setText(AnnotatedString(mensaje))
                                avisar(scope, snack, "Texto copiado.")
                            },
                            modifier = Modifier.weight(1f),
                            shape = RoundedCornerShape(14.dp)
                        ) { Icon(Icons.Default.ContentCopy, null); Spacer(Modifier.width(8.dp)); Text("Copiar") }
                    }
                    }
                }
                else -> { // Calcular cuota
                    // Covers modo 0 and any value other than 1 or 2, so an unexpected mode falls
                    // back to the single-quote view.
                    if (cotizacionActual == null) {
                        Aviso("Escribe el monto, el interés y la cantidad de cuotas.")
                    } else {
                        val cotizacion = cotizacionActual
                        // trabajando is read here during composition, so the buttons recompose
                        // when image generation starts and ends.
                        val ocupado = trabajando.value
                        TarjetaPlan(cotizacion)
                        Acciones(
                            ocupado,
                            onCompartir = {
                                compartirImagen(scope, context, trabajando, config, cotizacion, true)
                            },
                            onWhatsApp = {
                                enviarWhatsApp(context, cotizacion.texto(
                                    config.value.nombreEmpresa,
                                    config.value.telefono
                                ), null)
                            },
                            onCopiar = {
                                portapapeles.setText(AnnotatedString(
                                    cotizacion.texto(
                                        config.value.nombreEmpresa,
                                        config.value.telefono
                                    )
                                ))
                                avisar(scope, snack, "Texto copiado. Pégalo en WhatsApp.")
                            },
                            onGuardarImagen = {
                                compartirImagen(scope, context, trabajando, config, cotizacion, false)
                            },
                            // El plan queda pendiente antes de crear el préstamo.
                            onCrearPrestamo = onCrearPrestamo?.let { crear ->
                                {
                                    // The quote is stored in the shared CotizacionPendiente.actual
                                    // before the callback runs, so whatever crear opens can pick
                                    // it up. The wrapper exists only when a callback was supplied;
                                    // otherwise Acciones hides the button.
                                    CotizacionPendiente.actual = cotizacion
                                    crear()
                                }
                            }
                        )
                        TablaCuotas(cotizacion)
                    }
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}

/** Muestra [texto] en la barra de avisos; el Job sigue hasta que se cierra. */
private fun avisar(scope: CoroutineScope, snack: SnackbarHostState, texto: String): Job =
    scope.launch { snack.showSnackbar(texto) }

/** Genera la imagen en segundo plano y la comparte por WhatsApp o por el selector. */
private fun compartirImagen(
    scope: CoroutineScope,
    context: Context,
    trabajando: MutableState<Boolean>,
    config: State<ConfigRecibo>,
    c: Cotizacion,
    porWhatsApp: Boolean
) {
    // Runs in the caller's scope and sets trabajando to true before the slow work, so both image
    // buttons become disabled right away.
    scope.launch {
        trabajando.value = true
        // generarArchivo runs on Dispatchers.Default, off the main thread; execution returns to
        // the scope's dispatcher before trabajando is cleared.
        val archivo = withContext(Dispatchers.Default) { generarArchivo(context, c, config.value) }
        trabajando.value = false
        // The text is built from config.value at share time, so it reflects the settings current
        // then rather than when the button was composed.
        val texto = c.texto(config.value.nombreEmpresa, config.value.telefono)
        // With porWhatsApp true, the text and the image are sent together; otherwise only the file
        // goes to ExportarExcel.compartir with the JPEG MIME type.
        if (porWhatsApp) enviarWhatsApp(context, texto, archivo)
        else ExportarExcel.compartir(context, archivo, "image/jpeg")
    }
}

/**
 * Lays out the action buttons for one quote; it holds no state and only forwards taps to the
 * lambdas supplied by the screen.
 */
@Composable
private fun Acciones(
    trabajando: Boolean,
    onCompartir: () -> Unit,
    onWhatsApp: () -> Unit,
    onCopiar: () -> Unit,
    onGuardarImagen: () -> Unit,
    onCrearPrestamo: (() -> Unit)?,
) {
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The main button is disabled while trabajando is true, and its label changes so the user
        // sees that an image is being generated.
        Button(onClick = onCompartir, enabled = !trabajando, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp)) {
            Text(if (trabajando) "Generando imagen…" else "Enviar por WhatsApp (imagen y texto)")
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The Texto and Copiar buttons stay enabled during generation because they only build
            // text and create no file.
            OutlinedButton(onClick = onWhatsApp, modifier = Modifier.weight(1f)) { Text("Texto", maxLines = 1) }
            OutlinedButton(onClick = onCopiar, modifier = Modifier.weight(1f)) { Text("Copiar", maxLines = 1) }
            OutlinedButton(onClick = onGuardarImagen, enabled = !trabajando, modifier = Modifier.weight(1f)) {
                Text("Imagen", maxLines = 1)
            }
        }
        // The button for creating a loan appears only when the screen was given a callback for it.
        if (onCrearPrestamo != null) {
            Button(onClick = onCrearPrestamo, modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp)) {
                Text("Crear préstamo con este plan")
            }
        }
    }
}
