/*
 * Builds the admin reports screen and its chart helpers with Compose, drawing every figure from
 * the report held by ReportesViewModel. On first composition it asks the view model to load, then
 * shows admin shortcuts, a spinner until the report exists, a period selector that reloads data,
 * and cards of totals and bars. Tarjeta wraps each section, GraficoBarras draws vertical bars for
 * the dated series, and BarrasComparativas feeds one BarraHorizontal per named total, scaling
 * every bar against the largest value in its list. Money is shown with dinero.
 */
package com.dalsavel.prestamo.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AccountBalance
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalsavel.prestamo.data.ItemTotal
import com.dalsavel.prestamo.data.Periodo
import com.dalsavel.prestamo.data.Sesion
import com.dalsavel.prestamo.ui.theme.amarillo
import com.dalsavel.prestamo.ui.theme.rojo
import com.dalsavel.prestamo.ui.theme.verde
import java.util.Locale

/** Formato de moneda en pesos dominicanos. */
private fun dinero(v: Double) = "RD$ " + String.format(Locale.US, "%,.2f", v)

/**
 * Reportes. Para administradores: accesos a otros reportes, cierre del periodo,
 * grafico de barras con la evolucion del cobro, cobro por zona/cobrador, cartera y atrasos.
 * Las barras se dibujan a escala sobre los datos.
 */
@Composable
fun ReportesScreen(
    onCuadre: () -> Unit = {},
    onEstadisticas: () -> Unit = {},
    onCapital: () -> Unit = {},
    vm: ReportesViewModel = viewModel()
) {
    // The Unit key makes this effect run once when the screen enters composition, not on every
    // recomposition; it loads with the view model's own default period, while later loads come
    // from the chips.
    LaunchedEffect(Unit) { vm.cargar() }
    val reporte = vm.reporte
    // Shared secondary text colour: onSurface at 60% opacity, the same tone the empty-data
    // messages use.
    val muted = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Text("Reportes", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)

        // The shortcuts are placed before the loading check, so an admin can open them while the
        // report is still null.
        if (Sesion.esAdmin) {
            Card(
                onClick = onEstadisticas,
                shape = RoundedCornerShape(18.dp),
                colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.primary)
            ) {
                Text(
                    "Estadísticas",
                    modifier = Modifier.padding(16.dp),
                    color = MaterialTheme.colorScheme.onPrimary,
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold
                )
            }
            OutlinedCard(
                onClick = onCapital,
                shape = RoundedCornerShape(18.dp)
            ) {
                Row(
                    Modifier.fillMaxWidth().padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        Icons.Rounded.AccountBalance, null,
                        Modifier.size(28.dp), tint = MaterialTheme.colorScheme.primary
                    )
                    Spacer(Modifier.width(14.dp))
                    Column(Modifier.weight(1f)) {
                        Text(
                            "Reporte de capital",
                            style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold
                        )
                        Text(
                            "D\u00f3nde est\u00e1 cada peso, ganancia por cobrador y descuadres de caja",
                            color = muted, style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
            OutlinedButton(
                onClick = onCuadre,
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(14.dp)
            ) {
                Text("Cuadre de caja")
            }
        }

        // Non-admins see only the title and this notice; return@Column leaves the Column's content
        // lambda, so nothing below is composed for them.
        if (!Sesion.esAdmin) {
            Tarjeta {
                Text("Los reportes consolidados son solo para administradores.")
            }
            return@Column
        }

        // While the report is null only a centred spinner is drawn, and the period chips stay
        // hidden until data arrives.
        if (reporte == null) {
            Box(Modifier.fillMaxWidth().padding(40.dp), Alignment.Center) {
                CircularProgressIndicator()
            }
            return@Column
        }

        // Selector de periodo.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            for (p in Periodo.entries) {
                // Only the chip matching the view model's current period shows as selected;
                // tapping any chip, even the selected one, calls cargar with that period.
                val on = vm.periodo == p
                FilterChip(
                    selected = on,
                    onClick = { vm.cargar(p) },
                    label = { Text(p.etiqueta) }
                )
            }
        }

        // Lowercased label of the current period, used in the closing card title.
        val periodo = vm.periodo.etiqueta.lowercase()
        Tarjeta("Cierre · $periodo") {
            Text("Total cobrado", color = muted, style = MaterialTheme.typography.bodySmall)
            // The closing total is the sum of the per-zone amounts, for example zones with 1500
            // and 2500 give "RD$ 4,000.00"; it has no separate total field.
            Text(
                dinero(reporte.cobradoZona.sumOf { it.total }),
                style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold
            )
        }

        Tarjeta("Cobrado en los últimos 14 días") {
            // Each point is reduced to its day-of-month number as the label, so two dates with the
            // same day in different months get the same label.
            GraficoBarras(
                reporte.evolucion.map { it.first.dayOfMonth.toString() to it.second },
                MaterialTheme.colorScheme.primary
            )
        }

        Tarjeta("Cobrado por zona") {
            BarrasComparativas(reporte.cobradoZona, verde)
        }
        Tarjeta("Cobrado por cobrador") {
            BarrasComparativas(reporte.cobradoCobrador, MaterialTheme.colorScheme.primary)
        }
        Tarjeta("Cartera pendiente") {
            Text(dinero(reporte.carteraTotal),
                style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            BarrasComparativas(reporte.carteraZona, amarillo)
        }
        Tarjeta("Atrasos por zona") {
            BarrasComparativas(reporte.atrasosZona, rojo)
        }
        Spacer(Modifier.height(20.dp))
    }
}

// ----- Piezas reutilizables -----

@Composable
private fun Tarjeta(titulo: String? = null, contenido: @Composable ColumnScope.() -> Unit) {
    // Flat card with no elevation and a thin outline border; the optional title goes above the
    // caller's content, which runs in a ColumnScope with 10 dp between children.
    Card(
        shape = RoundedCornerShape(14.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(0.dp),
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant)
    ) {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            if (titulo != null) {
                Text(titulo, style = MaterialTheme.typography.titleSmall, fontWeight = FontWeight.SemiBold)
            }
            contenido()
        }
    }
}

/** Barras verticales a escala para una serie (etiqueta -> valor). */
@Composable
private fun GraficoBarras(datos: List<Pair<String, Double>>, color: Color) {
    // The tallest value sets the scale; with no data, or when every value is zero or negative, a
    // message is shown instead of an empty 160 dp chart.
    val max = datos.maxOfOrNull { it.second } ?: 0.0
    if (datos.isEmpty() || max <= 0.0) {
        Text(
            "Sin cobros en este periodo.",
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
            style = MaterialTheme.typography.bodySmall
        )
        return
    }
    Row(
        modifier = Modifier.fillMaxWidth().height(160.dp),
        verticalAlignment = Alignment.Bottom,
        horizontalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        // Every column has weight 1, so all bars share the width equally whatever their count.
        for ((etiqueta, valor) in datos) {
            Column(
                modifier = Modifier.weight(1f),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // This box takes the column height left after the label, and aligns its child to
                // the bottom so bars grow upward from a common baseline.
                Box(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    contentAlignment = Alignment.BottomCenter
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(0.7f)
                            .fillMaxHeight(
                                (valor / max).toFloat().coerceIn(0f, 1f)
                            )
                            .clip(RoundedCornerShape(topStart = 6.dp, topEnd = 6.dp))
                            .background(color)
                    )
                }
                Text(
                    etiqueta,
                    style = MaterialTheme.typography.labelSmall,
                    maxLines = 1
                )
            }
        }
    }
}

/** Barras horizontales (nombre -> monto) proporcionales al mayor. */
@Composable
private fun BarrasComparativas(datos: List<ItemTotal>, color: Color) {
    // Only an empty list shows the message; a list whose totals are all zero still draws rows,
    // each with an empty bar.
    if (datos.isEmpty()) {
        Text(
            "Sin datos en este periodo.",
            color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
            style = MaterialTheme.typography.bodySmall
        )
        return
    }
    // The largest total becomes the 100% reference passed to every row.
    val mayor = datos.maxOfOrNull { it.total } ?: 0.0
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        for (item in datos) {
            // A null name is shown as "Sin zona", including in the per-cobrador list.
            BarraHorizontal(item.nombre ?: "Sin zona", item.total, mayor, color)
        }
    }
}

/**
 * One row: name on the left, taking the spare width and clipped to one line, amount on the right,
 * and below it an 8 dp track in the colour at 12% opacity holding the filled part.
 */
@Composable
private fun BarraHorizontal(nombre: String, total: Double, mayor: Double, color: Color) {
    Column {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                nombre, modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodySmall, maxLines = 1
            )
            Text(dinero(total), style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.Bold)
        }
        Spacer(Modifier.height(4.dp))
        Box(
            Modifier.fillMaxWidth().height(8.dp)
                .clip(RoundedCornerShape(4.dp))
                .background(color.copy(alpha = 0.12f))
        ) {
            // Fill fraction of the track width: total 300 against mayor 1200 gives 0.25; a zero or
            // negative mayor gives 0 rather than dividing by it, and results are clamped to 0–1.
            val frac = if (mayor > 0) (total / mayor).toFloat().coerceIn(0f, 1f) else 0f
            Box(
                Modifier.fillMaxWidth(frac).fillMaxHeight()
                    .clip(RoundedCornerShape(4.dp)).background(color)
            )
        }
    }
}
