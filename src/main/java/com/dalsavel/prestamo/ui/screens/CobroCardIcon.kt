/*
 * Draws a 20dp icon that shows whether a reminder was sent. When recordado is true it is a check
 * circle in full verde; otherwise it is a send arrow in verde at 80% alpha. The accessibility
 * description changes with it.
 */
package com.dalsavel.prestamo.ui.screens

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.dalsavel.prestamo.ui.theme.verde

private class CobroCardIcon(
    private val recordado: Boolean
) {
    @Composable
    fun Content()
    {
        Icon(
            if (recordado) Icons.Rounded.CheckCircle else Icons.AutoMirrored.Rounded.Send,
            contentDescription = if (recordado) "Recordado hoy"
            else "Recordar por WhatsApp",
            modifier = Modifier.size(20.dp),
            tint = if (recordado) verde else verde.copy(alpha = 0.8f)
        )
    }
}
