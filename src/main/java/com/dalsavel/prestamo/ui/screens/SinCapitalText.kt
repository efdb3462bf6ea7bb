/*
 * Builds a notice from the view model's sinCapital count and tells the user how to assign those
 * loans from a capital's menu.
 */
package com.dalsavel.prestamo.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun ColumnScope.SinCapitalText(vm: CapitalesViewModel) {
    // The count is inserted as is and préstamo(s) covers one or many, so sinCapital 3 reads "Hay 3
    // préstamo(s) sin capital."
    Text(
        text = "Hay ${vm.sinCapital} préstamo(s) sin capital. " +
                "En el menú ⋮ de un capital elige «Asignar préstamos sin capital».",
        modifier = Modifier.padding(12.dp),
        style = MaterialTheme.typography.bodySmall
    )
}
