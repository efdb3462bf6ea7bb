/*
 * Draws the loan-form step cards in Compose. TarjetaPaso works out a card state from an explicit
 * step state or from the step's points. It then passes that state to the private
 * ColumnScope.TarjetaPasoContent function, which draws the clickable header, the status pills
 * while the card is closed, and the content while it is open. Separately, the TarjetaPasoContent
 * class draws the fields of a loan with no fixed instalments. It reads values and error texts
 * computed by its caller and writes user input straight into the caller's MutableState objects.
 * The private helpers map each EstadoPaso to a colour and an icon, and draw the pills, the
 * next-due-date label and the summary.
 */
package com.dalsavel.prestamo.ui.screens

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.ChevronRight
import androidx.compose.material.icons.rounded.Error
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.RadioButtonUnchecked
import androidx.compose.material.icons.rounded.Timelapse
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dalsavel.prestamo.data.SaldoCapital
import com.dalsavel.prestamo.domain.Cotizacion.Companion.dinero
import com.dalsavel.prestamo.domain.Frecuencias
import com.dalsavel.prestamo.ui.theme.amarillo
import com.dalsavel.prestamo.ui.theme.rojo
import com.dalsavel.prestamo.ui.theme.verde
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Holds no state of its own. The plain values (capital list, error texts, capitalA,
 * interesPrimero, atrasadoN) are read as given, while every MutableState belongs to the caller and
 * is written directly by chips, fields and switches. Its values are fixed at construction, so the
 * caller must build a new instance to show new errors or totals.
 */
internal class TarjetaPasoContent(
    private val capitales: List<SaldoCapital>,
    private val eCapital: String?,
    private val eDebe: String?,
    private val eMonto: String?,
    private val eInteresA: String?,
    private val eAtrasado: String?,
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
    private val proxima: MutableState<LocalDate>,
    private val atrasadoN: Double,
) {
    /**
     * invoke is a member extension on ColumnScope, so it can only be called where both this
     * instance and a ColumnScope receiver are in scope. Which fields appear depends on existente,
     * interesFijo and whether capitalA and interesPrimero are both non-null.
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
            // The label switches with existente, but existente itself is never changed here.
            Text(
                text = if (existente.value)
                    "Es parte del capital" else "Sale del capital",
                style = MaterialTheme.typography.labelLarge)
            // One chip per capital can be wider than the screen, so the row scrolls sideways.
            Row(
                modifier = Modifier.horizontalScroll(
                    state = rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(space = 8.dp)) {
                capitales.forEach { c ->
                    val sel = capitalId.value == c.capital.id
                    // Selection compares ids, so exactly one chip is marked when capitalId matches
                    // a listed capital, and none when it is null or unknown. Tapping a selected
                    // chip sets the same id again and never clears it.
                    FilterChip(selected = sel, onClick = {
                        capitalId.value = c.capital.id
                    }, label = {
                        Text(
                            text = "${c.capital.nombre}: " +
                                    "${dinero(c.disponible)} de " +
                                    "${dinero(c.aportado)}")
                    })
                }
            }
            // The capital error is drawn here only when it is non-null. The other error texts are
            // handed to Campo together with intento.
            if (eCapital != null) Text(text = eCapital, color = rojo,
                style = MaterialTheme.typography.bodySmall)
        }
        // Importe: capital a prestar, o capital que ya debe si es parte
        if (existente.value) Campo(
            value = debeHoy.value,
            onChange = { debeHoy.value = it },
            label = "Capital que debe hoy",
            error = eDebe,
            intento = intento.value,
            keyboardType = KeyboardType.Decimal,
            decimal = true) else Campo(value = monto.value,
            onChange = { monto.value = it },
            label = "Capital a prestar", error = eMonto, intento =
                        intento.value, keyboardType = KeyboardType.Decimal,
            decimal = true)
        Text(text = "Interés de cada período",
            style = MaterialTheme.typography.labelLarge)
        // The two chips are mutually exclusive views of the single interesFijo flag, which also
        // picks the field below and hides or shows the compound switch.
        Row(horizontalArrangement = Arrangement.spacedBy(space = 8.dp)) {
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
        // The fixed field writes interesFijoTxt and the percent field writes interes. Switching
        // mode keeps both texts, so the other value is still there when the user switches back.
        // The percent input keeps only digits and dots, so typing "12 %" stores "12".
        if (interesFijo.value) Campo(
            value = interesFijoTxt.value,
            onChange = { interesFijoTxt.value = it },
            label = "Interés fijo por período", error = eInteresA,
            intento = intento.value, keyboardType = KeyboardType.Decimal,
            decimal = true) else Campo(value = interes.value,
            onChange = { raw ->
                interes.value = raw.filter { it.isDigit() || it == '.' }
            }, label = "Interés % por período", error =
                        eInteresA, intento = intento.value, keyboardType
                            = KeyboardType.Decimal)
        Text(text = "Frecuencia",
            style = MaterialTheme.typography.labelLarge)
        Row(
            modifier = Modifier.horizontalScroll(
                state = rememberScrollState()),
            horizontalArrangement = Arrangement.spacedBy(space = 8.dp)) {
            // Daily frequency is never offered as a chip, so it can only be present if the caller
            // set it beforehand.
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
            // The effect runs on first composition and whenever abierto changes. If the card is
            // open while DIARIO is selected, it is replaced.
            if (abierto.value && frecuencia.value == "DIARIO") {
                // This picks the first non-daily code in Frecuencias.opciones. first throws if
                // every option is DIARIO, so the list must hold at least one other code.
                frecuencia.value =
                    Frecuencias.opciones.first { it.first != "DIARIO" }.first
            }
        }
        // Solo con interés por %: elegir simple o compuesto
        if (!interesFijo.value) Row(verticalAlignment =
            Alignment.CenterVertically, horizontalArrangement =
                        Arrangement.Start) {
            // The weighted column takes the remaining width, which pushes the switch to the end of
            // the row.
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
            // compuesto is not reset when the user switches to fixed interest; the switch is only
            // hidden.
            Switch(checked = compuesto.value,
                onCheckedChange = {
                    compuesto.value = it
                })
        }
        // Only when the loan is part of an existing capital does the form ask for overdue interest
        // already owed and the next due date.
        if (existente.value) {
            Campo(
                value = interesAtrasado.value,
                onChange = { interesAtrasado.value = it },
                label = "Interés atrasado que ya debe (opcional)",
                error = eAtrasado, intento = intento.value,
                keyboardType = KeyboardType.Decimal, decimal = true)
            // The button only raises elegirProxima; the date choice itself is handled by whoever
            // observes that flag.
            OutlinedButton(onClick = {
                elegirProxima.value = true
            }, modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp)) {
                // ProximaContent is a RowScope extension, which fits the button's row content. Its
                // weight(1f) pushes the chevron to the right edge.
                ProximaContent(proxima)
                chevron()
            }
            if (eProxima != null) Text(text = eProxima, color = rojo,
                style = MaterialTheme.typography.bodySmall)
        }
        // The summary card needs both computed values. The null check smart-casts them to Double
        // for ResumenContent.
        if (capitalA != null && interesPrimero != null) Card(
            shape = RoundedCornerShape(12.dp),
            colors = CardDefaults.cardColors(containerColor =
                                                                    verde.copy(alpha = 0.10f))) {
            // frecuencia and existente are passed as states, so the summary reads their current
            // values when it draws.
            ResumenContent(interesPrimero, capitalA, atrasadoN, frecuencia,
                existente)
        }
    }
}

/** Contenido de cada tarjeta del formulario: cabecera clicable + extra + chevron + contenido. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ColumnScope.TarjetaPasoContent(
    plegable: Boolean,
    onAlternar: () -> Unit,
    abierto: Boolean,
    puntos: List<PuntoPaso>,
    estado: EstadoPaso,
    color: Color,
    extraCabecera: (@Composable () -> Unit)?,
    titulo: String,
    pendiente: Boolean,
    detalle: String,
    giro: State<Float>,
    contenido: @Composable ColumnScope.() -> Unit,
) {
    // Cabecera clicable: icono del estado + título + resumen, y a la derecha
    // el extra opcional y el chevron.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(enabled = plegable, onClick = onAlternar)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon and tint both come from the resolved state, the same mapping used by the pills.
        Icon(iconoEstado(estado), contentDescription = null, modifier = Modifier.size(26.dp), tint = color)
        Spacer(Modifier.width(12.dp))
        // The weighted column fills the remaining width, so the optional extra and the chevron
        // stay at the right end.
        Column(modifier = Modifier.weight(1f)) {
            Text(titulo, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
            Text(
                detalle,
                style = MaterialTheme.typography.labelMedium,
                color = if (pendiente) MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f) else color,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // Contenido extra opcional de la cabecera.
        extraCabecera?.invoke()
        // Chevron que gira según el estado abierto/cerrado.
        if (plegable) {
            // giro animates from 0 to 180 degrees, so the arrow points down when closed and up
            // when open.
            Icon(
                imageVector = Icons.Rounded.ExpandMore,
                contentDescription = if (abierto) "Cerrar" else "Abrir",
                modifier = Modifier.rotate(giro.value),
            )
        }
    }
    // Pastillas solo cuando la tarjeta está cerrada: los puntos del paso.
    if (!abierto && puntos.isNotEmpty()) {
        // The pills are clickable like the header. When the card is foldable, tapping them opens
        // it as well.
        FlowRow(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = plegable, onClick = onAlternar)
                .padding(start = 14.dp, end = 14.dp, bottom = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            TarjetaPasoPuntos(puntos)
        }
    }
    // Content is composed only while the card is open, so anything inside it, including
    // TarjetaPasoContent's LaunchedEffect, leaves the composition when the card closes.
    if (abierto) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 14.dp, end = 14.dp, bottom = 6.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            contenido()
            // A locked card gets no close button, which matches its header and pills being
            // unclickable.
            if (plegable) {
                TextButton(
                    onClick = onAlternar,
                    modifier = Modifier.align(Alignment.End),
                ) { Text("Cerrar") }
            }
        }
    }
}

/**
 * Tarjeta de un paso del formulario. Sin [paso] fijo, el estado sale de sus puntos: un error
 * manda; si falta algo obligatorio, queda pendiente (o parcial si algo ya está). [bloquear] la deja
 * sin plegar: ni la cabecera ni los puntos la abren o cierran.
 */
@Composable
internal fun TarjetaPaso(
    titulo: String,
    detalle: String,
    puntos: List<PuntoPaso>,
    abierto: Boolean,
    onAlternar: () -> Unit,
    bloquear: Boolean,
    paso: EstadoPaso?,
    extraCabecera: (@Composable () -> Unit)?,
    contenido: @Composable ColumnScope.() -> Unit,
) {
    // An explicit paso overrides everything. Otherwise any ERROR point wins. Next, a required
    // point that is not COMPLETO gives PARCIAL if any point, optional ones included, is COMPLETO,
    // and PENDIENTE if none is. Example: a required PENDIENTE point plus an optional COMPLETO
    // point gives PARCIAL. An empty list, or only optional points without errors, gives COMPLETO.
    val estado = paso ?: when {
        puntos.any { it.estado == EstadoPaso.ERROR } -> EstadoPaso.ERROR
        puntos.any { !it.opcional && it.estado != EstadoPaso.COMPLETO } ->
            if (puntos.any { it.estado == EstadoPaso.COMPLETO }) EstadoPaso.PARCIAL else EstadoPaso.PENDIENTE
        else -> EstadoPaso.COMPLETO
    }
    // The animated angle is read by the chevron through State, so only the rotation follows the
    // animation.
    val giro = animateFloatAsState(if (abierto) 180f else 0f, label = "giro")
    Card(Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp)) {
        // The twelve arguments match the private extension function, not the class constructor,
        // which needs more parameters. Only PENDIENTE dims the detail text; every other state
        // tints it with the state colour.
        TarjetaPasoContent(!bloquear, onAlternar, abierto, puntos, estado, colorEstado(estado), extraCabecera,
            titulo, estado == EstadoPaso.PENDIENTE, detalle, giro, contenido)
    }
}

/**
 * This must be composable because the PENDIENTE colour is read from MaterialTheme.
 */
@Composable
private fun colorEstado(estado: EstadoPaso): Color = when (estado) {
    EstadoPaso.COMPLETO -> verde
    EstadoPaso.ERROR -> rojo
    EstadoPaso.PARCIAL -> amarillo
    EstadoPaso.PENDIENTE -> MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f)
}

/**
 * The when is exhaustive over EstadoPaso, so adding a state requires a new icon branch here and a
 * new colour in colorEstado.
 */
private fun iconoEstado(estado: EstadoPaso): ImageVector = when (estado) {
    EstadoPaso.COMPLETO -> Icons.Rounded.CheckCircle
    EstadoPaso.ERROR -> Icons.Rounded.Error
    EstadoPaso.PARCIAL -> Icons.Rounded.Timelapse
    EstadoPaso.PENDIENTE -> Icons.Rounded.RadioButtonUnchecked
}

/** Pastillas de los puntos del paso, con el color de su estado. */
@Composable
private fun TarjetaPasoPuntos(puntos: List<PuntoPaso>) {
    // Each point becomes one pill whose background is its state colour at 12% alpha.
    // RoundedCornerShape(50) means 50 percent corners, which gives fully rounded ends.
    puntos.forEach { p ->
        val color = colorEstado(p.estado)
        Row(
            Modifier.background(color.copy(alpha = 0.12f), RoundedCornerShape(50))
                .padding(horizontal = 10.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(iconoEstado(p.estado), contentDescription = null, modifier = Modifier.size(14.dp), tint = color)
            Spacer(Modifier.width(4.dp))
            Text(p.texto, style = MaterialTheme.typography.labelSmall, color = color)
        }
    }
}

@Composable
private fun RowScope.ProximaContent(proxima: MutableState<LocalDate>) {
    // The pattern prints the full weekday name, the day number, a literal "de" and the full month
    // name, using Spanish names for the Dominican Republic.
    Text("Próxima cuota: ${proxima.value.format(DateTimeFormatter.ofPattern("EEEE d 'de' MMMM", Locale("es", "DO")))}",
        modifier = Modifier.weight(1f))
}

@Composable
private fun chevron() {
    // The icon is decorative, so it has no content description; the button's text carries the
    // meaning.
    Icon(Icons.Rounded.ChevronRight, contentDescription = null)
}

/** Resumen del préstamo abierto: capital, interés del primer período y lo atrasado. */
@Composable
private fun ResumenContent(
    interesPrimero: Double, capitalA: Double, atrasadoN: Double,
    frecuencia: MutableState<String>, existente: MutableState<Boolean>,
) {
    // The capital line and the interest line are always shown when this is composed.
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text("Capital: ${dinero(capitalA)}", style = MaterialTheme.typography.bodyMedium)
        Text("Interés ${Frecuencias.singular(frecuencia.value)}: ${dinero(interesPrimero)}",
            style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.SemiBold)
        // Overdue interest is listed only for a loan that is part of an existing capital and owes
        // a positive amount, so a zero amount is hidden.
        if (existente.value && atrasadoN > 0.0) {
            Text("Interés atrasado: ${dinero(atrasadoN)}", style = MaterialTheme.typography.bodySmall)
        }
    }
}
