/*
 * Lays out one notice line: the text t next to a Cerrar button that sets the shared aviso state to
 * null, so anything reading aviso sees the notice cleared.
 */
package com.dalsavel.prestamo.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.AvisoRow(t: String, aviso: MutableState<String?>) {
    Row(
        Modifier.padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1f gives the text all the width the button leaves, so a long message wraps
        // instead of pushing the button out of the row.
        Text(t, modifier = Modifier.weight(1f), style = MaterialTheme.typography.bodySmall)
        TextButton(onClick = { aviso.value = null }) { Text("Cerrar") }
    }
}
