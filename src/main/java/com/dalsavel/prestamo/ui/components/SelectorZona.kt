/*
 * Shows a full-width zone filter button labelled with the current choice, which opens a modal
 * bottom sheet where zones can be searched by name and picked. The caller owns the selected id and
 * gets changes through onSeleccion, where null means no zone filter. Sheet visibility and the
 * search text are local remembered state. Dismissing the sheet or picking a row also clears the
 * search, so the sheet always reopens with the full list. FilaZona draws each row and marks the
 * selected one.
 */
package com.dalsavel.prestamo.ui.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowDropDown
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Place
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.dalsavel.prestamo.data.Zona

/**
 * Selector de zona con búsqueda. Permite "Todas las zonas" para no
 * filtrar. Modelo de hoja inferior.
 */
@Composable
fun SelectorZona(
    zonas: List<Zona>,
    seleccion: Long?,
    onSeleccion: (Long?) -> Unit,
    modifier: Modifier = Modifier
) {
    // abierto decides whether the sheet is composed at all, and buscar holds the query typed into
    // the sheet's search field.
    var abierto by remember { mutableStateOf(false) }
    var buscar by remember { mutableStateOf("") }

    // A null seleccion, or an id not found in zonas, matches nothing and falls back to the
    // all-zones label. For example, seleccion = 7 with zone ids 1 to 3 shows "Todas las zonas".
    val seleccionada = zonas.firstOrNull { it.id == seleccion }
    val etiqueta = seleccionada?.nombre ?: "Todas las zonas"

    OutlinedButton(
        onClick = { abierto = true },
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(12.dp),
        contentPadding = PaddingValues(horizontal = 14.dp, vertical = 0.dp)
    ) {
        Icon(Icons.Rounded.Place, null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(8.dp))
        // weight(1f) gives the label the width left between the two icons, so a long zone name is
        // ellipsized instead of pushing the arrow out.
        Text(
            "Zona: $etiqueta",
            modifier = Modifier.weight(1f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
        Icon(Icons.Rounded.ArrowDropDown, null)
    }

    if (abierto) {
        ModalBottomSheet(onDismissRequest = { abierto = false; buscar = "" }) {
            // The filter is recomputed on each recomposition as a trimmed, case-insensitive
            // substring match. An empty or all-space query trims to an empty string, which every
            // name contains, so all zones show. A query of " nor " matches "Norte".
            val filtradas = zonas.filter {
                it.nombre.contains(buscar.trim(), ignoreCase = true)
            }
            Column(
                modifier = Modifier
                    .padding(horizontal = 20.dp)
                    .padding(bottom = 24.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                Text("Elegir zona", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                OutlinedTextField(
                    value = buscar,
                    onValueChange = { buscar = it },
                    singleLine = true,
                    placeholder = { Text("Buscar zona…", style = MaterialTheme.typography.bodySmall) },
                    leadingIcon = { Icon(Icons.Rounded.Search, null) },
                    shape = RoundedCornerShape(12.dp),
                    modifier = Modifier.fillMaxWidth()
                )
                // Capping the height at 420dp keeps a long zone list scrolling inside the sheet.
                LazyColumn(modifier = Modifier.heightIn(max = 420.dp)) {
                    // The all-zones row sits outside the filtered items, so it stays reachable
                    // whatever the query.
                    item {
                        FilaZona(
                            texto = "Todas las zonas",
                            seleccionado = seleccion == null,
                            onClick = { onSeleccion(null); abierto = false; buscar = "" }
                        )
                    }
                    // Keying by id keeps row identity stable while the filter changes. Ids must be
                    // unique within zonas, since LazyColumn rejects duplicate keys.
                    items(filtradas, key = { it.id }) { zona ->
                        FilaZona(
                            texto = zona.nombre,
                            seleccionado = zona.id == seleccion,
                            onClick = { onSeleccion(zona.id); abierto = false; buscar = "" }
                        )
                    }
                }
            }
        }
    }
}

/**
 * Full-width clickable row whose whole area triggers onClick; the selected state shows as bold
 * text plus a check icon.
 */
@Composable
private fun FilaZona(texto: String, seleccionado: Boolean, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            texto,
            modifier = Modifier.weight(1f),
            fontWeight = if (seleccionado) FontWeight.Bold else FontWeight.Normal
        )
        // Unselected rows draw no icon, and the weighted text fills that space instead.
        if (seleccionado) {
            Icon(Icons.Rounded.Check, null, tint = MaterialTheme.colorScheme.primary)
        }
    }
}
