/*
 * Supplies the content for a row slot: a 16dp send icon, a 6dp gap and the label WhatsApp, placed
 * left to right by the enclosing Row.
 */
package com.dalsavel.prestamo.ui.agente

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The icon has a null content description, so screen readers announce only the label beside it.
 */
internal val qrWhatsAppButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        Icons.AutoMirrored.Rounded.Send,
        null,
        modifier = Modifier.size(16.dp)
    )
    Spacer(Modifier.width(6.dp))
    Text("WhatsApp")
}
