package com.dalsavel.prestamo.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Print
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Contents of the receipt sheet's action buttons.
 */
internal val reciboSheetImprimirContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Rounded.Print, null, Modifier.size(20.dp))
    Spacer(Modifier.width(6.dp))
    Text("Imprimir", style = MaterialTheme.typography.titleSmall)
}
