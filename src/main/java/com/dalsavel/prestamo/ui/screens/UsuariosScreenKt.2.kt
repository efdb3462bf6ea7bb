package com.dalsavel.prestamo.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.dalsavel.prestamo.data.Usuario

/* Cambiar contraseña */

@Composable
private fun DialogoClave(usuario: Usuario, vm: UsuariosViewModel, onCerrar: () -> Unit) {
    // The field starts empty each time the dialog enters composition.
    var clave by remember { mutableStateOf("") }
    // Confirming does not close the dialog itself. It stays open until cambiarClave invokes
    // onCerrar.
    AlertDialog(
        onDismissRequest = onCerrar,
        title = { Text("Cambiar contraseña") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                Text("Para ${usuario.nombre}")
                // The hint is hidden while the field is empty, so an untouched field shows no
                // error. The Cambiar button needs at least 6 characters, so 5 characters show the
                // hint and keep it disabled.
                CampoAcceso(clave, { clave = it }, "Nueva contraseña", true,
                    if (clave.isNotEmpty() && clave.length < 6) "Mínimo 6 caracteres" else null,
                    ImeAction.Done)
            }
        },
        confirmButton = { Button(enabled = clave.length >= 6, onClick = { vm.cambiarClave(usuario, clave, onCerrar) }) { Text("Cambiar") } },
        dismissButton = { TextButton(onCerrar) { Text("Cancelar") } },
    )
}
