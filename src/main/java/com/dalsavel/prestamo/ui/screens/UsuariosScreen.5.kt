package com.dalsavel.prestamo.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.dalsavel.prestamo.data.Sesion
import com.dalsavel.prestamo.ui.theme.rojo

@Composable
private fun DialogoNuevoUsuario(model: UsuariosViewModel, onCerrar: () -> Unit) {
    var nombre by remember { mutableStateOf("") }
    var usuario by remember { mutableStateOf("") }
    var clave by remember { mutableStateOf("") }
    // When fewer than two roles are assignable the chips are hidden, so this default is what gets
    // sent.
    var rol by remember { mutableStateOf("COBRADOR") }
    var error by remember { mutableStateOf<String?>(null) }
    // Guardar stays disabled until this holds. Only the name is trimmed, so " A " counts as 1
    // character and fails. The username already has its spaces removed as it is typed. Spaces in
    // the password count toward its 6.
    val valido = nombre.trim().length >= 2 && usuario.length >= 3 && clave.length >= 6

    AlertDialog(
        onDismissRequest = onCerrar,
        title = { Text("Nuevo usuario") },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(8.dp),
                modifier = Modifier.verticalScroll(rememberScrollState())
            ) {
                CampoAcceso(nombre, { nombre = it }, "Nombre")
                // El nombre de usuario se guarda sin espacios y en minúsculas.
                CampoAcceso(
                    usuario, { usuario = it.filterNot(Char::isWhitespace).lowercase() }, "Usuario",
                    error = if (usuario.isNotEmpty() && usuario.length < 3) "Mínimo 3 caracteres" else null
                )
                // The hint appears only once something is typed, so an empty field shows no error
                // when the dialog opens.
                CampoAcceso(clave, { clave = it }, "Contraseña", esClave = true, imeAction = ImeAction.Done,
                    error = if (clave.isNotEmpty() && clave.length < 6) "Mínimo 6 caracteres" else null)
                if (Sesion.rolesAsignables.size > 1) {
                    Text("Rol", style = MaterialTheme.typography.labelLarge)
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        for (r in Sesion.rolesAsignables) {
                            FilterChip(
                                selected = rol == r,
                                onClick = { rol = r },
                                label = { Text(r) }
                            )
                        }
                    }
                }
                // Shows the last message returned by crearUsuario. A null result closes the dialog
                // instead.
                error?.let {
                    Text(it, color = rojo, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    model.crearUsuario(nombre, usuario, clave, rol) { res ->
                        if (res == null) onCerrar() else error = res
                    }
                },
                enabled = valido
            ) { Text("Guardar") }
        },
        dismissButton = { TextButton(onClick = onCerrar) { Text("Cancelar") } }
    )
}
