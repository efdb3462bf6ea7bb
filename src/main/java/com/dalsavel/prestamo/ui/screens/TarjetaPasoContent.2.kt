package com.dalsavel.prestamo.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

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
        Icon(iconoEstado(estado), contentDescription = null, modifier = Modifier.size(26.dp), tint = color)
        Spacer(Modifier.width(12.dp))
        // Weight 1 gives the title column all leftover width, so the optional extra and the
        // chevron keep their size at the right edge and a long summary is cut to one line with an
        // ellipsis.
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
            // The chevron's description names the action a tap will take, not the current state.
            Icon(
                imageVector = Icons.Rounded.ExpandMore,
                contentDescription = if (abierto) "Cerrar" else "Abrir",
                modifier = Modifier.rotate(giro.value),
            )
        }
    }
    // Pastillas solo cuando la tarjeta está cerrada: los puntos del paso.
    if (!abierto && puntos.isNotEmpty()) {
        // The chips row repeats the header's click handler, so tapping the chips also opens the
        // card. It is enabled only when the card can fold. An empty list draws no row at all.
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
    // A card that cannot fold and is closed shows only its header and chips, because both click
    // handlers are disabled and nothing can open it.
    if (abierto) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(start = 14.dp, end = 14.dp, bottom = 6.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            contenido()
            // The bottom close button uses the same toggle and only appears when folding is
            // allowed.
            if (plegable) {
                TextButton(
                    onClick = onAlternar,
                    modifier = Modifier.align(Alignment.End),
                ) { Text("Cerrar") }
            }
        }
    }
}
