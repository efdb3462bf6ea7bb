package com.dalsavel.prestamo.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalsavel.prestamo.data.Sesion
import com.dalsavel.prestamo.data.Usuario
import com.dalsavel.prestamo.ui.theme.Rojo

private fun dialogoNuevoUsuarioNombre(state: MutableState<String>): String { return state.value }
private fun dialogoNuevoUsuarioLogin(state: MutableState<String>): String { return state.value }
private fun dialogoNuevoUsuarioPassword(state: MutableState<String>): String { return state.value }
private fun dialogoNuevoUsuarioConfirmarPassword(state: MutableState<String>): String { return state.value }
private fun dialogoNuevoUsuarioRol(state: MutableState<String>): String { return state.value }
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun DialogoEditar(usuario: Usuario, model: UsuariosViewModel, onCerrar: () -> Unit) {
    // Keyed on usuario.id so the form reloads when the dialog shows a different user.
    // Recompositions for the same user keep what was typed.
    val nombre = remember(usuario.id) { mutableStateOf(usuario.nombre) }
    val login = remember(usuario.id) { mutableStateOf(usuario.usuario) }
    val rol = remember(usuario.id) { mutableStateOf(usuario.rol) }
    val zonaId = remember(usuario.id) { mutableStateOf(usuario.zonaId) }
    val verTodas = remember(usuario.id) { mutableStateOf(usuario.verTodasZonas) }
    val menuZona = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val zonas by model.zonas.collectAsState()
    // The role chips appear only when there is a real choice. Otherwise rol stays as usuario.rol.
    val puedeCambiarRol = Sesion.rolesAsignables.size > 1
    // Falls back to "Sin zona" when zonaId is null or matches no loaded zone, e.g. before the zone
    // list has been collected.
    val nombreZona = zonas.firstOrNull { it.id == dialogoEditarZonaId(zonaId) }?.nombre ?: "Sin zona"
    // Save is enabled when the trimmed name has at least 2 characters and the login has at least
    // 3. The callback's null message means success and closes the dialog. Any other message stays
    // open and is shown below the fields.
    AlertDialog(
        onDismissRequest = onCerrar,
        confirmButton = {
            Button(
                onClick = {
                    model.editar(
                        usuario,
                        dialogoEditarNombre(nombre),
                        dialogoEditarLogin(login),
                        dialogoEditarRol(rol),
                        dialogoEditarZonaId(zonaId),
                        dialogoEditarVerTodas(verTodas)
                    ) { msg ->
                        if (msg == null) onCerrar() else setDialogoEditarError(error, msg)
                    }
                },
                enabled = dialogoEditarNombre(nombre).trim().length >= 2 &&
                    dialogoEditarLogin(login).length >= 3
            ) { Text("Guardar") }
        },
        dismissButton = { TextButton(onClick = onCerrar) { Text("Cancelar") } },
        title = { Text("Editar usuario") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                CampoAcceso(
                    dialogoEditarNombre(nombre),
                    { setDialogoEditarNombre(nombre, it) },
                    "Nombre"
                )
                // Logins are kept without whitespace and in lowercase.
                CampoAcceso(
                    dialogoEditarLogin(login),
                    { setDialogoEditarLogin(login, it.filterNot(Char::isWhitespace).lowercase()) },
                    "Usuario"
                )
                if (puedeCambiarRol) {
                    Text("Rol", style = MaterialTheme.typography.labelLarge)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Any role other than "ADMIN" is labelled "Cobrador".
                        Sesion.rolesAsignables.forEach {
                            FilterChip(
                                selected = dialogoEditarRol(rol) == it,
                                onClick = { setDialogoEditarRol(rol, it) },
                                label = { Text(if (it == "ADMIN") "Admin" else "Cobrador") }
                            )
                        }
                    }
                }
                Text("Zona", style = MaterialTheme.typography.labelLarge)
                ExposedDropdownMenuBox(
                    expanded = dialogoEditarMenuZona(menuZona),
                    onExpandedChange = { setDialogoEditarMenuZona(menuZona, it) }
                ) {
                    // Read-only, so the zone is picked only from the menu. menuAnchor ties the
                    // menu's position and width to this field.
                    OutlinedTextField(
                        value = nombreZona,
                        onValueChange = {},
                        readOnly = true,
                        modifier = Modifier.menuAnchor().fillMaxWidth(),
                        trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(dialogoEditarMenuZona(menuZona)) },
                        colors = ExposedDropdownMenuDefaults.outlinedTextFieldColors()
                    )
                    ExposedDropdownMenu(
                        expanded = dialogoEditarMenuZona(menuZona),
                        onDismissRequest = { setDialogoEditarMenuZona(menuZona, false) }
                    ) {
                        // Clears the assignment. The field then reads "Sin zona" and editar
                        // receives a null zone.
                        DropdownMenuItem(
                            text = { Text("Sin zona") },
                            onClick = { setDialogoEditarZonaId(zonaId, null); setDialogoEditarMenuZona(menuZona, false) }
                        )
                        zonas.forEach { zona ->
                            DropdownMenuItem(
                                text = { Text(zona.nombre) },
                                onClick = { setDialogoEditarZonaId(zonaId, zona.id); setDialogoEditarMenuZona(menuZona, false) }
                            )
                        }
                    }
                }
                // The switch appears only for COBRADOR. For any other role, verTodas keeps its
                // last value and is still passed to editar on save.
                if (dialogoEditarRol(rol) == "COBRADOR") {
                    Row(
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.Start
                    ) {
                        Column(Modifier.weight(1f)) {
                            Text("Puede ver todas las zonas", style = MaterialTheme.typography.bodyLarge)
                            Text(
                                "Si está apagado, solo ve la zona asignada.",
                                style = MaterialTheme.typography.labelSmall,
                                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f)
                            )
                        }
                        Switch(
                            checked = dialogoEditarVerTodas(verTodas),
                            onCheckedChange = { setDialogoEditarVerTodas(verTodas, it) }
                        )
                    }
                }
                // The message remains until another save fails with a new one or the dialog
                // closes. Editing fields does not clear it.
                dialogoEditarError(error)?.let {
                    Text(it, color = Rojo, style = MaterialTheme.typography.bodySmall)
                }
            }
        }
    )
}
