/*
 * Shows a small progress spinner while trabajando is true and the text "Vincular equipo"
 * otherwise, drawn inside a row scope.
 */
package com.dalsavel.prestamo.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
internal fun RowScope.VincularBoton(trabajando: Boolean) {
    // The 20 dp white spinner takes the label's place, so the caller only has to pass the busy
    // flag.
    if (trabajando) {
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            color = Color.White,
            strokeWidth = 2.dp,
        )
    } else {
        Text("Vincular equipo")
    }
}
