/*
 * Shows a client's credit history. It asks the view model to load the client by id, then shows one
 * of three things: a not-found message, a spinner while the credit data is still null, or a
 * scrolling column of cards. That column stacks an animated gauge of the overall score, a row of
 * summary counts, a bar chart of per-loan scores, one card per loan with a colour strip of its
 * installments, and a colour legend. Every card reads only from the CreditoCliente it is given.
 * Both animations restart when that object changes, because their Animatable and LaunchedEffect
 * are keyed on it.
 */
package com.dalsavel.prestamo.ui.screens

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

import com.dalsavel.prestamo.data.CreditoCliente
import com.dalsavel.prestamo.data.PrestamoCredito
import com.dalsavel.prestamo.data.TipoCuota
import com.dalsavel.prestamo.ui.components.colorNivel
import com.dalsavel.prestamo.ui.theme.amarillo
import com.dalsavel.prestamo.ui.theme.rojo
import com.dalsavel.prestamo.ui.theme.verde

import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Spanish month-and-year format for the Dominican Republic, used for each loan's start and end in
 * TarjetaPrestamo.
 */
private val fMes = DateTimeFormatter.ofPattern("MMM yyyy", Locale("es", "DO"))
private val fCorta = DateTimeFormatter.ofPattern("d MMM yyyy", Locale("es", "DO"))

/**
 * Uses US grouping and two decimals whatever the device locale, so 1234.5 becomes "RD$ 1,234.50".
 */
private fun dinero(v: Double): String =
    "RD$ " + String.format(Locale.US, "%,.2f", v)

/**
 * Only three estado strings get their own label; any other value falls back to "Activo".
 */
internal fun estadoPrestamo(e: String) = when (e) {
    "PAGADO" -> "Saldado"
    "RENOVADO" -> "Renovado"
    "ATRASADO" -> "Atrasado"
    else -> "Activo"
}

/**
 * Marked composable because PENDIENTE takes a faded colour from the theme. The when covers the
 * enum as an expression, so a new TipoCuota constant will not compile until it is mapped here.
 */
@Composable
private fun colorCuota(c: TipoCuota): Color = when (c) {
    TipoCuota.A_TIEMPO -> verde
    TipoCuota.TARDE -> amarillo
    TipoCuota.ATRASADA -> rojo
    TipoCuota.PENDIENTE -> MaterialTheme.colorScheme.onSurface.copy(alpha = 0.18f)
}

/** Historial crediticio de un cliente: puntaje detallado + gráficos. */
@Composable
fun HistorialCreditoScreen(
    idCliente: Long,
    onVolver: () -> Unit,
    model: HistorialCreditoViewModel = viewModel()
) {
    // Keyed on idCliente, so loading runs on entry and again only when the id changes, not on
    // every recomposition.
    LaunchedEffect(idCliente) { model.cargar(idCliente) }
    val c = model.credito

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Historial de crédito", fontWeight = FontWeight.SemiBold) },
                navigationIcon = {
                    IconButton(onClick = onVolver) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background)
            )
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { pad ->
        when {
            // noExiste is checked before c, so a missing client shows a message instead of a
            // spinner that never ends.
            model.noExiste -> Box(Modifier.padding(pad).fillMaxSize(), Alignment.Center) {
                Text("No se encontró el cliente.")
            }
            c == null -> Box(Modifier.padding(pad).fillMaxSize(), Alignment.Center) {
                CircularProgressIndicator()
            }
            else -> Column(
                modifier = Modifier.padding(pad).fillMaxSize()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp, vertical = 8.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                TarjetaPuntaje(c)
                Resumen(c)

                // GraficoPrestamos divides the chart width by the loan count, so it is only
                // reached when there is at least one loan.
                if (c.prestamos.isNotEmpty()) {
                    Tarjeta("Puntaje en cada préstamo", "Del más viejo al más nuevo · se ve si va mejorando o empeorando") {
                        GraficoPrestamos(c)
                    }
                }

                // The cards below walk the reversed list and number each with prestamos.size - i.
                // With three loans, the first card shown is P3 and the last is P1, which matches
                // the chart labels that count from the first loan.
                Text("Préstamos", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(top = 4.dp))
                if (c.prestamos.isEmpty()) {
                    Text("Todavía no tiene préstamos.", style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f))
                }
                // Del más nuevo al más viejo; el más nuevo lleva el número más alto.
                c.prestamos.asReversed().forEachIndexed { i, credito ->
                    TarjetaPrestamo(credito, numero = c.prestamos.size - i)
                }
                // The legend explains the colours of every installment strip above it, so it comes
                // after all loan cards.
                LeyendaCuotas()
                Spacer(Modifier.height(24.dp))
            }
        }
    }
}

@Composable
private fun TarjetaPuntaje(c: CreditoCliente) {
    val color = colorNivel(c.nivel)
    // Keyed on c, so a new credit object gets a fresh Animatable at 0 and the effect below plays
    // the one-second fill again.
    val anim = remember(c) { Animatable(0f) }
    LaunchedEffect(c) { anim.animateTo(1f, tween(1000, easing = FastOutSlowInEasing)) }

    Card(
        shape = RoundedCornerShape(22.dp),
        colors = CardDefaults.cardColors(containerColor = color.copy(alpha = 0.10f)),
        border = BorderStroke(1.dp, color.copy(alpha = 0.4f))
    ) {
        Column(Modifier.fillMaxWidth().padding(20.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            // Velocímetro semicircular animado con el número en el centro.
            Box(Modifier.size(220.dp, 120.dp), contentAlignment = Alignment.BottomCenter) {
                Canvas(Modifier.fillMaxSize()) {
                    val stroke = 18.dp.toPx()
                    // A half circle is as wide as its diameter and half as tall, so the diameter
                    // is bounded by the width and by twice the height. The stroke is subtracted so
                    // the round caps stay inside. In the 220 by 120 dp box with an 18 dp stroke:
                    // min(220, 240) - 18 = 202 dp.
                    val diametro = minOf(size.width, size.height * 2f) - stroke
                    val left = (size.width - diametro) / 2f
                    // Puts the circle's centre half a stroke above the bottom edge, so the arc's
                    // ends rest on the box bottom without clipping. With the numbers above: top =
                    // 120 - 101 - 9 = 10 dp.
                    val top = size.height - diametro / 2f - stroke / 2f
                    // Faint full track: starts at 180 degrees (the left end) and sweeps 180
                    // degrees clockwise over the top to the right end.
                    drawArc(color.copy(alpha = 0.15f), 180f, 180f, false,
                        Offset(left, top), Size(diametro, diametro), style = Stroke(stroke, cap = StrokeCap.Round))
                    // The sweep is the score's share of 180 degrees times the animation progress,
                    // so a score of 75 ends at 135 degrees. The 0.5 degree floor keeps a small
                    // round cap visible at score 0 and at the first frame.
                    drawArc(color, 180f, (c.puntaje.valor * 180f / 100f * anim.value).coerceAtLeast(0.5f),
                        false, Offset(left, top), Size(diametro, diametro), style = Stroke(stroke, cap = StrokeCap.Round))
                }
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // Counts up with the same progress; toInt truncates, so a score of 75 at
                    // progress 0.99 shows 74 until the animation finishes.
                    Text("${(c.puntaje.valor * anim.value).toInt()}", color = color,
                        fontSize = 40.sp, fontWeight = FontWeight.Bold)
                    Text("de 100", color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                        style = MaterialTheme.typography.labelSmall)
                }
            }
            Spacer(Modifier.height(10.dp))
            Text(c.nivel, color = color, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleLarge)
            Spacer(Modifier.height(8.dp))
            // RoundedCornerShape(50) is a percentage, so the badge is pill-shaped at any width.
            Surface(shape = RoundedCornerShape(50), color = color.copy(alpha = 0.18f)) {
                Text(
                    if (c.historial.atrasadasAhora > 0) "Tiene ${c.historial.atrasadasAhora} cuotas atrasadas"
                    else "Todo al día",
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                    color = color, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelMedium
                )
            }
            Spacer(Modifier.height(8.dp))
            Text(c.explicacion, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f))

            // Each detalle entry is destructured into a label and a value. The label takes the
            // spare width on the left and pushes the value to the right edge.
            c.puntaje.detalle.forEach { (etiqueta, valor) ->
                Row(Modifier.fillMaxWidth().padding(top = 6.dp)) {
                    Text(etiqueta, style = MaterialTheme.typography.bodySmall, modifier = Modifier.weight(1f))
                    Text(valor, style = MaterialTheme.typography.bodySmall, fontWeight = FontWeight.SemiBold)
                }
            }
        }
    }
}

@Composable
private fun Resumen(c: CreditoCliente) {
    // Min intrinsic height on the row, together with fillMaxHeight in Dato, makes all four cards
    // as tall as the tallest one.
    Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        Dato("A tiempo", "${c.cuotasATiempoPct} %", Modifier.weight(1f))
        Dato("Préstamos", "${c.prestamos.size}", Modifier.weight(1f))
        Dato("Saldados", "${c.historial.prestamosCerrados}", Modifier.weight(1f))
        // Red only when there are overdue installments. Otherwise Color.Unspecified lets Text use
        // its default colour.
        Dato("Atrasadas", "${c.historial.atrasadasAhora}", Modifier.weight(1f),
            color = if (c.historial.atrasadasAhora > 0) rojo else Color.Unspecified)
    }
    Text("Pagado en total: ${dinero(c.historial.totalPagado)}",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f))
}

@Composable
private fun Dato(titulo: String, valor: String, modifier: Modifier, color: Color = Color.Unspecified) {
    // fillMaxHeight only evens out heights because the parent row fixes its height intrinsically;
    // in an unbounded parent it would not.
    Card(modifier.fillMaxHeight(), shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.6f))) {
        Column(Modifier.fillMaxSize().padding(horizontal = 6.dp, vertical = 12.dp),
            horizontalAlignment = Alignment.CenterHorizontally) {
            // One line each keeps long values or titles from making one card taller than its
            // neighbours.
            Text(valor, color = color, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium,
                maxLines = 1)
            Text(titulo, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                style = MaterialTheme.typography.labelSmall, maxLines = 1)
        }
    }
}

/**
 * Generic card: a title, an optional subtitle, then the caller's content. The content runs in
 * ColumnScope, so it can use column modifiers and shares the 12 dp spacing.
 */
@Composable
private fun Tarjeta(titulo: String, subtitulo: String? = null, contenido: @Composable ColumnScope.() -> Unit) {
    Card(shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.6f))) {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Column {
                Text(titulo, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
                if (subtitulo != null) Text(subtitulo, style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f))
            }
            contenido()
        }
    }
}

/** Barras de puntaje por préstamo, del más viejo al más nuevo, con líneas de referencia. */
@Composable
fun GraficoPrestamos(c: CreditoCliente) {
    val anim = remember(c) { Animatable(0f) }
    LaunchedEffect(c) { anim.animateTo(1f, tween(900, easing = FastOutSlowInEasing)) }
    // Measures and draws the axis and bar labels inside the Canvas, where composable Text cannot
    // be used.
    val medir = rememberTextMeasurer()
    val gris = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.55f)
    val prestamos = c.prestamos
    // One colour per loan, in the same order as prestamos, so colores[i] in the draw loop matches
    // the loan at index i.
    val colores = prestamos.map { colorNivel(it.nivel) }

    Canvas(Modifier.fillMaxWidth().height(180.dp)) {
        val pad = 20.dp.toPx()
        val pTop = 10.dp.toPx()
        // The plot area leaves pad at the bottom for the P labels and pTop above. At the 180 dp
        // height: alto = 180 - 20 - 10 = 150 dp.
        val alto = size.height - pad - pTop
        val margenIzq = 26.dp.toPx()
        val ancho = size.width - margenIzq

        // Líneas de referencia al bueno (verde) y al regular (naranja).
        listOf(c.reglas.puntajeBuenPagador to verde, 50 to amarillo).forEach { (valor, col) ->
            val y = pTop + alto * (1f - valor / 100f)
            // y maps a score to the plot: 100 lands at pTop and 0 at pTop + alto. The regular line
            // at 50 lands at 10 + 150 × 0.5 = 85 dp.
            drawLine(col.copy(alpha = 0.6f), Offset(margenIzq, y), Offset(size.width, y),
                strokeWidth = 1.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(8f, 8f)))
            // The number sits at x = 0 in the left margin, raised 7 dp so it lines up roughly with
            // its dashed line.
            drawText(medir, valor.toString(), Offset(0f, y - 7.dp.toPx()),
                style = TextStyle(color = col, fontSize = 10.sp))
        }

        // Each loan gets an equal slot across the width after the margin. For example, 300 dp of
        // plot with four loans gives 75 dp slots.
        val paso = ancho / prestamos.size
        // The bar fills 55% of its slot but is capped at 36 dp. A 75 dp slot gives 41.25, so the
        // bar is 36 dp wide; with many loans the bars just narrow.
        val barra = minOf(paso * 0.55f, 36.dp.toPx())
        prestamos.forEachIndexed { i, credito ->
            val cx = margenIzq + paso * i + paso / 2f
            // Height scales with both score and animation. A score of 80 in a 150 dp plot ends at
            // 120 dp, grown upward from the plot bottom.
            val alturaTotal = alto * (credito.puntaje.toFloat() / 100f) * anim.value
            // fondo
            drawRoundRect(colores[i].copy(alpha = 0.10f),
                topLeft = Offset(cx - barra / 2f, pTop), size = Size(barra, alto),
                cornerRadius = CornerRadius(barra / 4f))
            // valor
            if (alturaTotal > 0f) {
                // Skipped at zero height, which happens at a score of 0 and on the first frame, so
                // no empty rounded shape is drawn.
                drawRoundRect(colores[i],
                    topLeft = Offset(cx - barra / 2f, pTop + alto - alturaTotal),
                    size = Size(barra, alturaTotal), cornerRadius = CornerRadius(barra / 4f))
            }
            // Labels count from index 0 as P1, the same numbering the loan cards get from size -
            // i.
            val etiqueta = "P${i + 1}"
            // Measured width centres the label under its bar.
            val ancho2 = medir.measure(etiqueta, TextStyle(fontSize = 10.sp)).size.width
            drawText(medir, etiqueta, Offset(cx - ancho2 / 2f, pTop + alto + 4.dp.toPx()),
                style = TextStyle(color = gris, fontSize = 10.sp))
        }
    }
    // The 50 here is written again as a literal, so it must stay equal to the regular line drawn
    // in the Canvas.
    Text("P1 es el primer préstamo. Línea verde: buen pagador (${c.reglas.puntajeBuenPagador}). Línea naranja: regular (50).",
        style = MaterialTheme.typography.labelSmall, color = gris)
}

@Composable
private fun TarjetaPrestamo(credito: PrestamoCredito, numero: Int) {
    val color = colorNivel(credito.nivel)
    val gris = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
    Card(shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        border = BorderStroke(1.dp, color.copy(alpha = 0.35f))) {
        Column(Modifier.fillMaxWidth().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    // numero comes from the caller's reversed numbering, so it matches the chart
                    // label for this loan.
                    Text("P$numero · ${dinero(credito.prestamo.monto)}", fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.titleSmall)
                    // When fin is null, only the start month is shown. removeSuffix drops a
                    // trailing ".0" from the rate's text, so 10.0 shows "10 %" while 12.5 stays
                    // "12.5 %".
                    Text(
                        "${estadoPrestamo(credito.prestamo.estado)} · ${credito.inicio.format(fMes)}" +
                            (credito.fin?.let { " – ${it.format(fMes)}" } ?: "") +
                            " · ${credito.prestamo.tasaInteres.toString().removeSuffix(".0")} %",
                        style = MaterialTheme.typography.labelSmall, color = gris)
                }
                Surface(shape = RoundedCornerShape(50), color = color.copy(alpha = 0.16f)) {
                    Text(credito.nivel, modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                        color = color, fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.labelSmall)
                }
            }

            // Barra de cuotas a colores
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(3.dp)) {
                // One equal-weight segment per installment, coloured by its tipo. Loans with many
                // installments get thinner segments, and the total width never changes.
                credito.cuotas.forEach { cuota ->
                    Box(Modifier.weight(1f).height(14.dp).clip(RoundedCornerShape(3.dp))
                        .background(colorCuota(cuota.tipo)))
                }
            }

            Row(Modifier.fillMaxWidth()) {
                Mini("A tiempo", credito.aTiempo.toString(), verde, Modifier.weight(1f))
                Mini("Tarde", credito.tarde.toString(), amarillo, Modifier.weight(1f))
                Mini("Atrasadas", credito.atrasadas.toString(), rojo, Modifier.weight(1f))
                Mini("Por venir", credito.pendientes.toString(),
                    MaterialTheme.colorScheme.onSurface.copy(alpha = 0.5f), Modifier.weight(1f))
            }
            // The delay line only appears when some installment was late, judged by the maximum
            // delay. The average is shown with one decimal in US format.
            if (credito.atrasoMaximo > 0) {
                Text(
                    "Atraso promedio ${String.format(Locale.US, "%.1f", credito.atrasoPromedio)} días · " +
                        "máximo ${credito.atrasoMaximo} días",
                    style = MaterialTheme.typography.labelSmall, color = gris)
            }
            Text("Pagado: ${dinero(credito.pagado)}", style = MaterialTheme.typography.labelSmall, color = gris)
        }
    }
}

/**
 * Compact counter for a loan card: a coloured number over a faded one-line label, with the width
 * set by the caller's weight.
 */
@Composable
private fun Mini(titulo: String, valor: String, color: Color, modifier: Modifier) {
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Text(valor, color = color, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleSmall)
        Text(titulo, color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
            style = MaterialTheme.typography.labelSmall, maxLines = 1)
    }
}

/**
 * These colours repeat the colorCuota mapping entry by entry, including the faded PENDIENTE
 * colour, so a change to either must be made in both.
 */
@Composable
private fun LeyendaCuotas() {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(14.dp)) {
        listOf(
            "A tiempo" to verde, "Tarde" to amarillo,
            "Atrasada" to rojo, "Por venir" to MaterialTheme.colorScheme.onSurface.copy(alpha = 0.18f)
        ).forEach { (texto, color) ->
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(10.dp).clip(CircleShape).background(color))
                Spacer(Modifier.width(5.dp))
                Text(texto, style = MaterialTheme.typography.labelSmall)
            }
        }
    }
}
