/*
 * Defines row content for a button: a clipboard-paste icon, a narrow gap and the label "Pegar
 * código".
 */
package com.dalsavel.prestamo.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ContentPaste
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The 18 dp icon has a null content description, so the label alone names the action; the receiver
 * row places icon, 6 dp spacer and text in order.
 */
internal val escanerCodigoPegarCodigoContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Rounded.ContentPaste, null, Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    Text("Pegar código")
}
