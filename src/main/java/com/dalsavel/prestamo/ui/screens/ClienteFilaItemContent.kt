package com.dalsavel.prestamo.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.dalsavel.prestamo.data.ClienteFila
import com.dalsavel.prestamo.ui.theme.verde

@Composable
internal fun LazyItemScope.ClienteFilaItemContent(items: List<ClienteFila>, index: Int) {
    // An index outside items throws IndexOutOfBoundsException before any card is drawn.
    val f = items[index]
    ClienteSinAtrasoCard(f)
}

// The row card of InicioScreen.kt (private there); repeated here until both files join.
@Composable
private fun ClienteSinAtrasoCard(fila: ClienteFila) {
    // Clients with no active loan are listed too. The label and its color tell the two cases
    // apart.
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
                // With a null zone only the cédula is shown, without the separator.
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
