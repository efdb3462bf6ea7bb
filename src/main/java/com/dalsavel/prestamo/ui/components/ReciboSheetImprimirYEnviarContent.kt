/*
 * Defines row content showing a print icon and a send icon joined by a " + " text, followed by the
 * label "Imprimir y enviar".
 */
package com.dalsavel.prestamo.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Send
import androidx.compose.material.icons.rounded.Print
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Both 18 dp icons have null descriptions, so only the texts are read aloud; the joiner and the
 * label both use titleSmall, and an 8 dp spacer separates the icon group from the label. The send
 * icon is auto-mirrored, so it flips in right-to-left layouts.
 */
internal val reciboSheetImprimirYEnviarContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Rounded.Print, null, Modifier.size(18.dp))
    Text(" + ", style = MaterialTheme.typography.titleSmall)
    Icon(Icons.AutoMirrored.Rounded.Send, null, Modifier.size(18.dp))
    Spacer(Modifier.width(8.dp))
    Text("Imprimir y enviar", style = MaterialTheme.typography.titleSmall)
}
