/*
 * Renders, inside a Column, a muted notice about freeing this phone's slot, an optional error line
 * and a red unlink button. The button does not unlink anything itself: it only sets the shared
 * confirmar state to true, leaving the action to whatever observes that state, which may also
 * write a message into error.
 */
package com.dalsavel.prestamo.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.dp

import com.dalsavel.prestamo.ui.theme.rojo

/**
 * Contenido de la tarjeta para desvincular el dispositivo: aviso, error si lo hay
 * y botón que marca el estado de confirmación.
 */
@Composable
private fun ColumnScope.LicenciaTarjetaContenido(
    error: MutableState<String?>,
    confirmar: MutableState<Boolean>,
) {
    Text(
        "Libera el lugar de este teléfono en el límite del cliente. Para volver a usarlo " +
            "habrá que vincularlo con el código de cliente y una clave de activación.",
        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.7f),
        style = MaterialTheme.typography.bodySmall,
    )
    // The error line appears only while error holds a message; a null value removes the line from
    // the layout.
    error.value?.let {
        Text(it, color = rojo, style = MaterialTheme.typography.bodySmall)
    }
    Button(
        onClick = { confirmar.value = true },
        colors = ButtonDefaults.buttonColors(containerColor = rojo),
        shape = RoundedCornerShape(12.dp),
    ) { Text("Desvincular dispositivo") }
}
