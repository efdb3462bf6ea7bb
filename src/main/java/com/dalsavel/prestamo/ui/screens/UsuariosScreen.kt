package com.dalsavel.prestamo.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.dalsavel.prestamo.data.Usuario

// Users screen: pending users are listed first, then the rest; the dialogs
// for creating, changing the password, editing and deleting are shown on top.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UsuariosScreen(
    onVolver: () -> Unit,
    model: UsuariosViewModel = viewModel()
) {
    val usuarios by model.usuarios.collectAsState()
    // Every user lands in exactly one of these two lists, so the pending section and the main list
    // never show the same user. Both lists are rebuilt on each recomposition from the latest
    // collected value.
    val pendientes = usuarios.filter { it.pendiente }
    val resto = usuarios.filter { !it.pendiente }

    var nuevo by remember { mutableStateOf(false) }
    // Each of these holds the user its dialog acts on, and null means that dialog is closed. Each
    // dialog's onCerrar resets only its own state.
    var cambiarA by remember { mutableStateOf<Usuario?>(null) }
    var editarA by remember { mutableStateOf<Usuario?>(null) }
    var eliminarA by remember { mutableStateOf<Usuario?>(null) }

    Scaffold(
        containerColor = MaterialTheme.colorScheme.background,
        topBar = {
            TopAppBar(
                title = {
                    Column {
                        Text("Usuarios", fontWeight = FontWeight.Bold)
                        Text(
                            "Control de acceso",
                            style = MaterialTheme.typography.labelMedium,
                            color = TextoSecundario
                        )
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onVolver) {
                        Icon(Icons.Filled.ArrowBack, contentDescription = "Volver")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background)
            )
        },
        floatingActionButton = {
            ExtendedFloatingActionButton(
                onClick = { nuevo = true },
                icon = { Icon(Icons.Filled.PersonAdd, null) },
                text = { Text("Nuevo usuario") }
            )
        }
    ) { pad ->
        LazyColumn(
            modifier = Modifier.padding(pad).fillMaxSize(),
            contentPadding = PaddingValues(start = 20.dp, end = 20.dp, top = 8.dp, bottom = 96.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // The value is copied to a local so the null check below still holds when the non-null
            // text is passed to Text.
            val aviso = model.aviso
            if (aviso != null) {
                item {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(Acento, RoundedCornerShape(10.dp))
                            .padding(horizontal = 14.dp, vertical = 10.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(aviso, color = Background, modifier = Modifier.weight(1f))
                        IconButton(onClick = { model.descartarAviso() }) {
                            Icon(Icons.Filled.Close, contentDescription = "Cerrar", tint = Background)
                        }
                    }
                }
            }

            // The header, the pending rows and the divider appear only when something is pending.
            // Otherwise the list starts directly with the other users.
            if (pendientes.isNotEmpty()) {
                item {
                    Text(
                        "ESPERANDO APROBACIÓN · ${pendientes.size}",
                        style = MaterialTheme.typography.labelMedium,
                        fontWeight = FontWeight.Bold,
                        color = Acento,
                        modifier = Modifier.padding(start = 4.dp, top = 2.dp)
                    )
                }
                // Both item groups share one LazyColumn, and a lazy list rejects duplicate keys.
                // Ids must therefore be unique across all users. The split above keeps a user from
                // being keyed twice.
                items(pendientes, key = { it.id }) { usuario ->
                    FilaPendiente(usuario, model)
                }
                item { HorizontalDivider(color = Divider, modifier = Modifier.padding(vertical = 4.dp)) }
            }

            // The bottom content padding of 96dp lets the last row scroll clear of the floating
            // button.
            items(resto, key = { it.id }) { usuario ->
                FilaUsuario(usuario, model, onCambiarClave = { cambiarA = it }, onEditar = { editarA = it }, onEliminar = { eliminarA = it })
            }
        }
    }

    // The dialogs are drawn after the Scaffold so they sit above the list.
    if (nuevo) {
        DialogoNuevoUsuario(model, onCerrar = { nuevo = false })
    }
    cambiarA?.let { u ->
        DialogoClave(u, model, onCerrar = { cambiarA = null })
    }
    editarA?.let { u ->
        DialogoEditar(u, model, onCerrar = { editarA = null })
    }
    eliminarA?.let { u ->
        DialogoEliminar(u, model, onCerrar = { eliminarA = null })
    }
}
