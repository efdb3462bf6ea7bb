/*
 * Shows a confirmation dialog before a payment is recorded: Cobrar calls onConfirmar, and Cancelar
 * or any dismissal calls onCancelar.
 */
package com.dalsavel.prestamo.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/** Confirmación antes de registrar un cobro: qué se paga, de quién y cuánto. */
@Composable
fun ConfirmarPago(
    titulo: String,
    detalle: String,
    monto: String,
    onConfirmar: () -> Unit,
    onCancelar: () -> Unit,
) {
    // Back or a tap outside also goes to onCancelar. The dialog stays up as long as it is
    // composed, so the caller must hide it in both callbacks.
    AlertDialog(
        onDismissRequest = onCancelar,
        title = { Text(titulo) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(detalle)
                // The amount string is shown exactly as passed in, only larger and in bold so it
                // stands out from the detail line.
                Text(monto, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            }
        },
        confirmButton = { Button(onClick = onConfirmar) { Text("Cobrar") } },
        dismissButton = { TextButton(onClick = onCancelar) { Text("Cancelar") } },
    )
}
