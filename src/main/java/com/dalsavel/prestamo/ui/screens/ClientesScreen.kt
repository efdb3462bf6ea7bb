/*
 * Lists clients with a search box, an optional zone selector, an archived toggle and one tappable
 * row per client that opens its file. Each filter lives in rememberSaveable state and is pushed to
 * ClientesViewModel in the same handler that changes it. The rows come from the view model's
 * clientes flow, so the list shows whatever the view model returns for those filters.
 */
package com.dalsavel.prestamo.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalsavel.prestamo.data.Sesion
import com.dalsavel.prestamo.ui.components.SelectorZona

/** Lista de clientes: búsqueda, zona y archivados; tocar una fila abre su ficha. */
@Composable
fun ClientesScreen(
    onAbrirCliente: (Long) -> Unit,
    vm: ClientesViewModel = viewModel()
) {
    val clientes by vm.clientes.collectAsState()
    val zonas by vm.zonas.collectAsState()
    // rememberSaveable keeps the filters across configuration changes, while the view model hears
    // about a change only from the handlers below.
    var texto by rememberSaveable { mutableStateOf("") }
    var zonaId by rememberSaveable { mutableStateOf<Long?>(null) }
    var archivados by rememberSaveable { mutableStateOf(false) }

    Column(
        Modifier.fillMaxSize().padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        Text(
            "Clientes", style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(top = 12.dp)
        )
        OutlinedTextField(
            value = texto,
            onValueChange = { texto = it; vm.texto(it) },
            singleLine = true,
            placeholder = { Text("Buscar por nombre o cédula") },
            leadingIcon = { Icon(Icons.Rounded.Search, null) },
            shape = RoundedCornerShape(12.dp),
            modifier = Modifier.fillMaxWidth()
        )
        // The zone selector appears only when the session may choose a zone. Picking one stores it
        // and sends it to zona.
        if (Sesion.puedeElegirZona) {
            SelectorZona(zonas, zonaId, { zonaId = it; vm.zona(it) })
        }
        FilterChip(
            selected = archivados,
            onClick = { archivados = !archivados; vm.archivados(archivados) },
            label = { Text("Archivados") }
        )
        // The empty message depends on whether the archived toggle is on.
        if (clientes.isEmpty()) {
            Text(
                if (archivados) "No hay clientes archivados." else "No hay clientes.",
                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                style = MaterialTheme.typography.bodyMedium
            )
        }
        LazyColumn(
            contentPadding = PaddingValues(bottom = 88.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Keyed by client id, so rows keep their identity when the filtered list changes.
            // Tapping a row sends its id to onAbrirCliente.
            items(clientes.size, key = { clientes[it].id }) { i ->
                Box(Modifier.clip(RoundedCornerShape(12.dp)).clickable { onAbrirCliente(clientes[i].id) }) {
                    ClienteFilaItemContent(clientes, i)
                }
            }
        }
    }
}
