package com.dalsavel.prestamo.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.dp
import com.dalsavel.prestamo.data.Usuario
import com.dalsavel.prestamo.ui.theme.Rojo

// Confirmation dialog shown before deleting a user; on failure the error returned by the
// view model is shown below the warning text and the dialog stays open.
@Composable
private fun DialogoEliminar(
    u: Usuario,
    vm: UsuariosViewModel,
    onCerrar: () -> Unit,
) {
    // Null until eliminar reports a failure. Success closes the dialog instead of clearing this,
    // so a shown message stays until a later failure replaces it. The state is remembered only
    // while the dialog is composed, so reopening it starts with no error.
    var error by remember { mutableStateOf<String?>(null) }
    // Tapping outside or pressing back closes the dialog through onCerrar, just like Cancelar.
    AlertDialog(
        onDismissRequest = onCerrar,
        title = { Text("¿Eliminar a ${u.nombre}?") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(
                    "Su cuenta se borra y ya no podrá entrar. Los pagos que cobró " +
                            "se quedan guardados en el historial. Esta acción no se puede deshacer.",
                    style = MaterialTheme.typography.bodySmall,
                )
                error?.let {
                    Text(it, color = Rojo, style = MaterialTheme.typography.bodySmall)
                }
            }
        },
        confirmButton = {
            Button(
                colors = ButtonDefaults.buttonColors(containerColor = Rojo),
                onClick = {
                    vm.eliminar(u) { e ->
                        if (e == null) onCerrar() else error = e
                    }
                },
            ) { Text("Eliminar") }
        },
        dismissButton = { TextButton(onClick = onCerrar) { Text("Cancelar") } },
    )
}
