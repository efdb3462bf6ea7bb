/*
 * Defines row content for a button: a send icon, a narrow gap and the label "WhatsApp" in
 * titleSmall style.
 */
package com.dalsavel.prestamo.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The 20 dp send icon carries a null description and is auto-mirrored, so it flips direction in
 * right-to-left layouts; the 6 dp spacer keeps it apart from the label.
 */
internal val reciboSheetWhatsAppContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.AutoMirrored.Rounded.Send, null, Modifier.size(20.dp))
    Spacer(Modifier.width(6.dp))
    Text("WhatsApp", style = MaterialTheme.typography.titleSmall)
}
