/*
 * Builds the loan-collection home screen in Compose. It reads cobros, clients without arrears,
 * zones and business data from InicioViewModel as state, works out totals and the overdue subset
 * against today's date, and shows them as summary cards, a zone filter, three tabbed lists and
 * bottom sheets. The chosen zone is passed back to the view model, whose lists come back already
 * filtered, so every derived value is recomputed on the next composition. Local state values such
 * as cobroSel, recordatorios and mostrarTodos act as switches: setting one opens its sheet at the
 * end of InicioScreen, and that sheet's close callback clears it again.
 */
package com.dalsavel.prestamo.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalsavel.prestamo.data.ClienteFila
import com.dalsavel.prestamo.data.CobroItem
import com.dalsavel.prestamo.data.Cuota
import com.dalsavel.prestamo.domain.CalculadoraPrestamo
import com.dalsavel.prestamo.ui.components.ConfirmarPago
import com.dalsavel.prestamo.ui.components.HojaRecordarTodos
import com.dalsavel.prestamo.ui.components.HojaRecordatorio
import com.dalsavel.prestamo.ui.components.Recordados
import com.dalsavel.prestamo.ui.theme.rojo
import com.dalsavel.prestamo.ui.theme.verde
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * Short day-and-abbreviated-month format in the Spanish (DO) locale, used for due dates on cobro
 * cards and cuota rows.
 */
private val fechaCorta = DateTimeFormatter.ofPattern("d MMM", Locale("es", "DO"))

/** Formato numérico de moneda, sin el "$" de moneda del sistema (que varía por país). */
private fun dinero(v: Double): String = "RD$ ${"%,.2f".format(Locale.US, v)}"

/**
 * Saldo pendiente de un cobro: el total a cobrar menos lo ya abonado, redondeado para no
 * arrastrar errores de coma flotante en los centavos.
 */
private fun pendienteCobro(c: CobroItem): Double =
    CalculadoraPrestamo.redondear(c.capital + c.interes + c.recargo - c.montoPagado)

/**
 * Same sum as pendienteCobro, applied to a full Cuota row. For example, capital 1000, interes 150,
 * recargo 50 and montoPagado 200 give 1000.00.
 */
private fun pendienteCuota(c: Cuota): Double =
    CalculadoraPrestamo.redondear(c.capital + c.interes + c.recargo - c.montoPagado)

/**
 * Home screen. It collects the view model's flows, keeps the UI-only selections in remembered
 * state and renders one LazyColumn, with the sheets drawn after the Scaffold so they appear over
 * it.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InicioScreen(model: InicioViewModel = viewModel()) {
    // Each collectAsState recomposes the screen whenever the view model emits, and every derived
    // value below is rebuilt from these snapshots.
    val cobros by model.cobros.collectAsState()
    val sinAtraso by model.sinAtraso.collectAsState()
    val zonas by model.zonas.collectAsState()

    // null = todas las zonas.
    var zonaSel by remember { mutableStateOf<Long?>(null) }
    // Index into secciones: 0 is "Por cobrar", 1 is "Atrasados" and 2 is "Sin atraso". The when
    // block further down chooses its list from this value.
    var seccion by remember { mutableStateOf(0) }
    // When this is non-null, HojaCuotas opens for that cobro's loan; the sheet's close callback
    // sets it back to null.
    var cobroSel by remember { mutableStateOf<CobroItem?>(null) }
    // Lista sobre la que se abre el recordatorio de un cliente.
    var recordatorios by remember { mutableStateOf<List<CobroItem>?>(null) }
    // When true, HojaRecordarTodos is shown with every overdue loan group; its dismiss callback
    // sets this back to false.
    var mostrarTodos by remember { mutableStateOf(false) }
    // Business data handed unchanged to both reminder sheets.
    val negocio by model.negocio.collectAsState()
    val ctx = LocalContext.current

    // Restaurar qué cuotas ya tienen recordatorio registrado.
    LaunchedEffect(Unit) { Recordados.cargar(ctx) }

    // Captured once per composition lifetime, so overdue checks and day counts keep the date the
    // screen first appeared on until it leaves the composition.
    val hoy = remember { LocalDate.now() }
    // Agrupados por préstamo (no por cuota): un cliente con varias cuotas en atraso es UNA tarjeta.
    val grupos = cobros.groupBy { it.prestamoId }
    // Strictly before today: a cuota due today is not counted as overdue. With hoy on the 5th, a
    // cuota due on the 4th is included, one due on the 5th is not.
    val atrasados = cobros.filter { CalculadoraPrestamo.aLocalDate(it.fechaVencimiento).isBefore(hoy) }
    // Total pending across every listed cuota in the current zone, summed from the per-cuota
    // pendienteCobro values.
    val porCobrar = cobros.sumOf { pendienteCobro(it) }
    val totalAtrasados = atrasados.sumOf { pendienteCobro(it) }
    val secciones = listOf("Por cobrar", "Atrasados", "Sin atraso")
    // Un solo tamaño para los montos de las dos tarjetas; vuelve a 22 sp cuando cambian los montos.
    var tamMonto by remember(porCobrar, totalAtrasados) { mutableStateOf(22.sp) }

    // A cobro carries no zone: the view model's queries filter by the chosen zone (through
    // Sesion.zonaEfectiva), so every list and total below follows it.
    LaunchedEffect(zonaSel) { model.zona(zonaSel) }
    // The Scaffold only supplies the background colour and the insets that are applied as padding
    // to the list.
    Scaffold(containerColor = MaterialTheme.colorScheme.background) { pad ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().padding(pad),
            contentPadding = PaddingValues(horizontal = 14.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The header, summary cards, reminder button, zone filter and tab row are all items of
            // the same LazyColumn, so they scroll together with the cards.
            item { Encabezado(hoy) }

            // Tarjetas: izquierda = total por cobrar; derecha = atrasados.
            // Si un monto no cabe, el tamaño de ambos baja un punto.
            item {
                // Both cards get weight 1, so they split the row width evenly, and both receive
                // the same tamMonto. If either card overflows, both amounts shrink together.
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The title counts loans (groups) and detalle counts cuotas.
                    ResumenCard(
                        titulo = "Por cobrar (${grupos.size})",
                        valor = dinero(porCobrar),
                        detalle = cantidad(cobros.size),
                        color = MaterialTheme.colorScheme.onSurface,
                        tamMonto = tamMonto,
                        alDesbordar = { tamMonto = (tamMonto.value - 1).sp },
                        modifier = Modifier.weight(1f)
                    )
                    // Shown in red only when at least one cuota is overdue; otherwise it uses the
                    // normal text colour.
                    ResumenCard(
                        titulo = "Atrasados (${atrasados.size})",
                        valor = dinero(totalAtrasados),
                        detalle = cantidad(atrasados.size),
                        color = if (atrasados.isEmpty()) MaterialTheme.colorScheme.onSurface else rojo,
                        tamMonto = tamMonto,
                        alDesbordar = { tamMonto = (tamMonto.value - 1).sp },
                        modifier = Modifier.weight(1f)
                    )
                }
            }

            // Recordatorio para todos los clientes con cuotas atrasadas.
            item {
                // Enabled while the chosen zone has overdue cuotas.
                OutlinedButton(
                    onClick = { mostrarTodos = true },
                    enabled = atrasados.isNotEmpty(),
                    modifier = Modifier.fillMaxWidth(),
                    border = BorderStroke(
                        1.dp, MaterialTheme.colorScheme.primary.copy(alpha = 0.5f)),
                    shape = RoundedCornerShape(10.dp)
                ) {
                    // Decorative icon with no content description; the text that follows carries
                    // the meaning.
                    Icon(Icons.Default.Notifications, null)
                    Spacer(Modifier.width(6.dp))
                    Text("Recordar a todos los atrasados")
                }
            }

            // Filtro por zona.
            item {
                // Open/closed state for the dropdown, remembered inside this item so it belongs to
                // the filter alone.
                var expandido by remember { mutableStateOf(false) }
                ExposedDropdownMenuBox(
                    expanded = expandido,
                    onExpandedChange = { expandido = it }
                ) {
                    // Read-only field that shows the selected zone's name. If zonaSel is null, or
                    // no zone in the list has that id, it falls back to "Todas las zonas".
                    OutlinedTextField(
                        value = zonas.find { it.id == zonaSel }?.nombre
                            ?: "Todas las zonas",
                        onValueChange = {},
                        readOnly = true,
                        label = { Text("Zona") },
                        trailingIcon = {
                            ExposedDropdownMenuDefaults.TrailingIcon(expandido)
                        },
                        modifier = Modifier.menuAnchor().fillMaxWidth()
                    )
                    // Member of ExposedDropdownMenuBox's scope. Each entry sets zonaSel and closes
                    // the menu, and the LaunchedEffect keyed on zonaSel then forwards the choice
                    // to model.zona.
                    ExposedDropdownMenu(
                        expanded = expandido,
                        onDismissRequest = { expandido = false }
                    ) {
                        // A null selection means no zone filter.
                        DropdownMenuItem(
                            text = { Text("Todas las zonas") },
                            onClick = {
                                zonaSel = null
                                expandido = false
                            }
                        )
                        // One entry per zone, in the order the view model supplies them.
                        zonas.forEach { zona ->
                            DropdownMenuItem(
                                text = { Text(zona.nombre) },
                                onClick = {
                                    zonaSel = zona.id
                                    expandido = false
                                }
                            )
                        }
                    }
                }
            }

            // Selector de secciones
            item {
                // A scrollable tab row, so the three labels stay on one line each (maxLines 1) and
                // the row can scroll instead of squeezing them.
                ScrollableTabRow(
                    selectedTabIndex = seccion,
                    edgePadding = 0.dp,
                    containerColor = MaterialTheme.colorScheme.surface,
                    contentColor = MaterialTheme.colorScheme.primary
                ) {
                    // The tab index comes from the position in secciones, so reordering that list
                    // changes which branch of the when below each tab opens.
                    secciones.forEachIndexed { i, nombre ->
                        Tab(
                            selected = seccion == i,
                            onClick = { seccion = i },
                            text = {
                                Text(
                                    nombre,
                                    maxLines = 1,
                                    fontWeight = if (seccion == i) FontWeight.Bold else FontWeight.Normal
                                )
                            }
                        )
                    }
                }
            }

            // Each branch adds its own items; an empty list yields a single Vacio message and zero
            // cards.
            when (seccion) {
                0 -> {
                    if (grupos.isEmpty()) item { Vacio("Sin cuotas pendientes.") }
                    // groupBy keeps keys in the order each loan first appears in cobros, so cards
                    // follow the view model's ordering. The card shows that loan's first cuota,
                    // while the reminder receives the full group.
                    items(grupos.keys.toList()) { prestamoId ->
                        val lista = grupos.getValue(prestamoId)
                        CobroCard(
                            item = lista.first(),
                            hoy = hoy,
                            recordado = Recordados.recordado(prestamoId),
                            onRecordar = { recordatorios = lista },
                            onVer = { cobroSel = lista.first() }
                        )
                    }
                }

                // Per-cuota listing of the overdue subset computed above, using the same
                // before-today rule.
                1 -> {
                    if (atrasados.isEmpty()) item { Vacio("Sin cuotas atrasadas.") }
                    // This section has one card per overdue cuota, so a loan with three overdue
                    // cuotas shows three cards. The reminder still receives the whole loan group
                    // from grupos, including cuotas not yet due.
                    items(atrasados) { cobro ->
                        CobroCard(
                            item = cobro, hoy = hoy,
                            recordado = Recordados.recordado(cobro.prestamoId),
                            onRecordar = { recordatorios = grupos[cobro.prestamoId] },
                            onVer = { cobroSel = cobro }
                        )
                    }
                }

                // sinAtraso comes straight from the model, filtered there by zone.
                2 -> {
                    // Una fila por CLIENTE, nunca por cuota.
                    if (sinAtraso.isEmpty()) item { Vacio("Hoy no hay clientes sin atraso.") }
                    // Rows here come from ClienteFila, not from cobros, so this section is
                    // unaffected by grupos or atrasados.
                    items(sinAtraso) { cliente ->
                        ClienteSinAtrasoCard(cliente)
                    }
                }
            }

            // Leaves 72 dp of empty space after the last card at the end of the list.
            item { Spacer(Modifier.height(72.dp)) }
        }
    }

    // Opens the single-client reminder sheet with the list set by a card's bell button; closing it
    // clears the list.
    recordatorios?.let { lista ->
        HojaRecordatorio(lista, negocio) { recordatorios = null }
    }
    // Builds one group per loan with any overdue cuota. For example, loan A with two overdue
    // cuotas and loan B with one give two groups. Each group is the loan's full list from grupos,
    // including cuotas not yet due.
    if (mostrarTodos) {
        HojaRecordarTodos(
            atrasados.map { it.prestamoId }.distinct().mapNotNull { grupos[it] },
            negocio
        ) { mostrarTodos = false }
    }
    // Opens the instalment sheet for the selected cobro's loan, titled with the client's full
    // name, and clears the selection on close.
    cobroSel?.let { cobro ->
        HojaCuotas(cobro.prestamoId, "${cobro.nombres} ${cobro.apellidos}", model) {
            cobroSel = null
        }
    }
}

/**
 * Screen title plus today's date written out with weekday, day and month name in the Spanish (DO)
 * locale, dimmed to 60% opacity.
 */
@Composable
internal fun Encabezado(hoy: LocalDate) {
    Column {
        Text("Cobros", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
        Text(
            hoy.format(DateTimeFormatter.ofPattern("EEEE d 'de' MMMM", Locale("es", "DO"))),
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

/**
 * Full-width placeholder text shown when a section has nothing to list.
 */
@Composable
private fun Vacio(texto: String) {
    Text(
        texto,
        modifier = Modifier.fillMaxWidth().padding(vertical = 24.dp),
        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
        style = MaterialTheme.typography.bodyMedium
    )
}

// "1 cuota" / "4 cuotas"
private fun cantidad(n: Int) = if (n == 1) "1 cuota" else "$n cuotas"

/**
 * Tarjeta de resumen (total por cobrar / atrasados). El monto no se trunca: si no cabe, se pide
 * un tamaño menor con alDesbordar mientras el tamaño sea mayor de 13 sp.
 */
@Composable
private fun ResumenCard(
    titulo: String,
    valor: String,
    detalle: String,
    color: Color,
    tamMonto: TextUnit,
    alDesbordar: () -> Unit,
    modifier: Modifier = Modifier
) {
    // false mientras se mide el monto al tamaño candidato: así el monto que se desborda no se
    // llega a dibujar. Al cambiar el valor o el tamaño se vuelve a medir.
    var cabe by remember(valor, tamMonto) { mutableStateOf(false) }
    // Flat card with an outline border and no elevation, the same styling as the cobro and client
    // cards.
    Card(
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
        modifier = modifier
    ) {
        // fillMaxSize lets the card's content fill whatever height the Row gives it.
        Column(Modifier.fillMaxSize().padding(14.dp)) {
            Text(
                titulo,
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                maxLines = 1
            )
            Spacer(Modifier.height(4.dp))
            // The card takes only the other styling from titleLarge; font size and line height
            // come from tamMonto.
            val base = MaterialTheme.typography.titleLarge
            // Fit loop: the text is laid out but not drawn while cabe is false. On overflow above
            // 13 sp, alDesbordar lowers the shared size by 1 sp, which changes the remember key,
            // resets cabe and triggers another layout. For example, 22 sp, then 21, and so on
            // until it fits. At 13 sp or below, cabe becomes true and the text is drawn whether it
            // fits or not.
            Text(
                valor,
                style = base.copy(fontSize = tamMonto, lineHeight = tamMonto * 1.2f),
                maxLines = 1,
                fontWeight = FontWeight.Bold,
                color = color,
                modifier = Modifier.drawWithContent { if (cabe) drawContent() },
                onTextLayout = { r ->
                    if (r.hasVisualOverflow && tamMonto.value > 13f) alDesbordar() else cabe = true
                }
            )
            // Small gap, then the cuota count line built by cantidad.
            Spacer(Modifier.height(2.dp))
            // Single-line detail in a dimmer colour than the title.
            Text(
                detalle,
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f),
                maxLines = 1
            )
        }
    }
}

/**
 * Circle showing up to two initials. take(1) on an empty name adds nothing, so a blank first or
 * last name shows a single letter or none.
 */
@Composable
private fun Avatar(nombres: String, apellidos: String) {
    Box(
        modifier = Modifier.size(40.dp).clip(CircleShape)
            .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.1f)),
        contentAlignment = Alignment.Center
    ) {
        Text(
            "${nombres.take(1).uppercase()}${apellidos.take(1).uppercase()}",
            color = MaterialTheme.colorScheme.primary,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.labelLarge
        )
    }
}

/**
 * One card per cobro. It shows status, pending amount, an optional recargo line, a reminder button
 * whose icon reflects whether a reminder is registered, and a "Ver" button; both actions are
 * handed to the caller.
 */
@Composable
internal fun CobroCard(
    item: CobroItem,
    hoy: LocalDate,
    recordado: Boolean,
    onRecordar: () -> Unit,
    onVer: () -> Unit
) {
    // aLocalDate turns the stored due date into a LocalDate so it can be compared with hoy.
    val vence = CalculadoraPrestamo.aLocalDate(item.fechaVencimiento)
    val atrasada = vence.isBefore(hoy)
    // Positive when the due date is in the past. For example, due on the 3rd with hoy on the 5th
    // gives 2, shown as "Atrasada 2 días"; exactly 1 uses the singular "día".
    val dias = ChronoUnit.DAYS.between(vence, hoy)

    // Overdue is checked first, then due today, then a future date written with fechaCorta.
    val estadoTexto = when {
        atrasada -> "Atrasada $dias ${if (dias == 1L) "día" else "días"}"
        vence == hoy -> "Vence hoy"
        else -> "Vence ${vence.format(fechaCorta)}"
    }
    // Dimmed text colour shared by the secondary lines.
    val muted = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
    Card(
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
    ) {
        // Avatar and name block on the left take the spare width through weight 1; the amount and
        // buttons stay right-aligned.
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Avatar(item.nombres, item.apellidos)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text("${item.nombres} ${item.apellidos}", fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleSmall)
                // Cuota number with status, in red when the cuota is overdue.
                Text("Cuota ${item.numero} · $estadoTexto",
                    style = MaterialTheme.typography.labelSmall,
                    color = if (atrasada) rojo else muted)
                // El recargo se muestra aparte, si lo hay.
                if (item.recargo > 0) {
                    // This line appears only when the recargo is above zero.
                    Text("Recargo ${dinero(item.recargo)}",
                        style = MaterialTheme.typography.labelSmall, color = muted)
                }
            }
            Column(horizontalAlignment = Alignment.End) {
                // Amount still owed on this cuota after partial payments, recargo included.
                Text(dinero(pendienteCobro(item)), fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleSmall)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // A green check replaces the bell once Recordados reports a reminder for this
                    // loan; the click still calls onRecordar in both cases.
                    IconButton(onClick = onRecordar, modifier = Modifier.size(36.dp)) {
                        Icon(
                            if (recordado) Icons.Default.CheckCircle else Icons.Default.Notifications,
                            contentDescription = "Recordar",
                            tint = if (recordado) verde else MaterialTheme.colorScheme.primary
                        )
                    }
                    // Narrow padding keeps "Ver" next to the 36 dp icon button.
                    TextButton(onClick = onVer,
                        contentPadding = PaddingValues(horizontal = 4.dp, vertical = 0.dp)) {
                        Text("Ver")
                    }
                }
            }
        }
    }
}

/**
 * Client row for the "Sin atraso" section, built from a ClienteFila rather than a cobro.
 */
@Composable
internal fun ClienteSinAtrasoCard(fila: ClienteFila) {
    // Any active loan makes the client "Al día"; zero active loans shows "Sin préstamo activo"
    // instead.
    val hasActiveLoan = fila.prestamosActivos > 0
    val muted = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
    Card(
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 0.dp),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
    ) {
        Row(Modifier.padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
            Avatar(fila.nombres, fila.apellidos)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text("${fila.nombres} ${fila.apellidos}", fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleSmall)
                // Cédula, followed by " · zone name" only when zonaNombre is not null.
                Text("${fila.cedula}${fila.zonaNombre?.let { " · $it" } ?: ""}",
                    style = MaterialTheme.typography.labelSmall, color = muted)
            }
            Text(
                text = if (hasActiveLoan) "Al día" else "Sin préstamo activo",
                style = MaterialTheme.typography.labelMedium,
                color = if (hasActiveLoan) verde else MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.SemiBold
            )
        }
    }
}

/**
 * Bottom sheet with a loan's unpaid cuotas. Each payment, or "Pagar todas", goes through
 * ConfirmarPago before the view model is called.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun HojaCuotas(
    prestamoId: Long,
    cliente: String,
    model: InicioViewModel,
    onCerrar: () -> Unit
) {
    // Cuotas pendientes del préstamo.
    val cuotas by model.cuotasDe(prestamoId).collectAsState(initial = emptyList())
    // Anything not marked PAGADA counts as pending, including partly paid cuotas.
    val pendientes = cuotas.filter { it.estado != "PAGADA" }
    // Pending total shown in the header and charged by "Pagar todas", summed from pendienteCuota.
    val total = pendientes.sumOf { pendienteCuota(it) }
    // Remembered separately from the screen's hoy, so it holds the date on which the sheet opened.
    val hoy = remember { LocalDate.now() }
    val muted = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
    // Cada pago pasa por un diálogo de confirmación.
    var cuotaSel by remember { mutableStateOf<Cuota?>(null) }
    // Shows the confirmation dialog for paying every pending cuota at once.
    var confirmarTodas by remember { mutableStateOf(false) }

    // Cuando ya no quedan cuotas pendientes, la hoja se cierra sola.
    // Both checks read the same list: pendientes, taken at composition, can still be the empty
    // list from before the first emission when the effect reads cuotas.
    LaunchedEffect(cuotas) { if (cuotas.isNotEmpty() && cuotas.none { it.estado != "PAGADA" }) onCerrar() }

    // Swiping the sheet away or tapping outside calls onCerrar, which clears cobroSel in
    // InicioScreen.
    ModalBottomSheet(onDismissRequest = onCerrar) {
        LazyColumn(
            modifier = Modifier.fillMaxWidth(),
            contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            item {
                Column {
                    Text(cliente, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                    Text("Pendiente: ${dinero(total)}",
                        style = MaterialTheme.typography.labelMedium, color = muted)
                }
            }
            // Tapping "Pagar" on a row only selects that cuota; the payment waits for confirmation
            // below.
            items(pendientes) { cuota ->
                FilaCuota(cuota, hoy) { cuotaSel = cuota }
            }
            // "Pagar todas" appears only with two or more pending cuotas; a single cuota is paid
            // from its row.
            if (pendientes.size > 1) {
                item {
                    Button(onClick = { confirmarTodas = true }, modifier = Modifier.fillMaxWidth()) {
                        Text("Pagar todas")
                    }
                }
            }
        }
    }

    // Confirmation for one cuota. The first callback pays that cuota's current pending amount and
    // closes the dialog; the second only closes it.
    cuotaSel?.let { cuota ->
        ConfirmarPago(
            "¿Pagar la cuota ${cuota.numero}?",
            "Cliente: $cliente",
            dinero(pendienteCuota(cuota)),
            { model.pagar(cuota.id, pendienteCuota(cuota)); cuotaSel = null },
            { cuotaSel = null }
        )
    }
    // The pay-all dialog lists the pending count and the summed total from the same pendientes
    // snapshot.
    if (confirmarTodas) {
        ConfirmarPago(
            "¿Pagar todas las cuotas pendientes?",
            "${pendientes.size} cuotas de $cliente",
            dinero(total),
            {
                // Sends (cuota id, pending amount) pairs for every pending cuota, computed from
                // the list shown when the user confirms.
                model.pagarTodas(pendientes.map { it.id to pendienteCuota(it) })
                confirmarTodas = false
                // The sheet closes straight away instead of waiting for the LaunchedEffect that
                // reacts to the updated cuotas.
                onCerrar()
            },
            { confirmarTodas = false }
        )
    }
}

/**
 * One pending cuota inside HojaCuotas, with its due status, optional recargo note, pending amount
 * and a Pay button that reports the tap to the parent.
 */
@Composable
private fun FilaCuota(cuota: Cuota, hoy: LocalDate, onPagar: () -> Unit) {
    val vence = CalculadoraPrestamo.aLocalDate(cuota.fechaVencimiento)
    // Overdue if the due date has passed or the stored estado is already ATRASADA, so either
    // source alone marks the row red.
    val atrasada = vence.isBefore(hoy) || cuota.estado == "ATRASADA"
    val muted = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
    Surface(
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f)
    ) {
        Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("Cuota ${cuota.numero}", fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleSmall)
                Text(
                    if (atrasada) "Atrasada · venció ${vence.format(fechaCorta)}"
                    else "Vence ${vence.format(fechaCorta)}",
                    style = MaterialTheme.typography.labelSmall,
                    color = if (atrasada) rojo else muted
                )
                if (cuota.recargo > 0) {
                    Text("Incluye recargo de ${dinero(cuota.recargo)}",
                        style = MaterialTheme.typography.labelSmall, color = muted)
                }
            }
            // Pending amount after partial payments; the recargo is already counted in it.
            Text(dinero(pendienteCuota(cuota)), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
            Spacer(Modifier.width(10.dp))
            // Fixed 36 dp height and tight padding keep the button in line with the amount beside
            // it.
            FilledTonalButton(
                onClick = onPagar,
                modifier = Modifier.height(36.dp),
                shape = RoundedCornerShape(10.dp),
                contentPadding = PaddingValues(horizontal = 14.dp, vertical = 0.dp)
            ) { Text("Pagar") }
        }
    }
}
