/*
 * Defines row content for a button: a photo-library icon, a narrow gap and the label "Elegir
 * imagen".
 */
package com.dalsavel.prestamo.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.PhotoLibrary
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The icon has a null content description, so accessibility services read only the label; icon, 6
 * dp spacer and text are laid out in order inside the caller's row.
 */
internal val escanerCodigoElegirImagenContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Rounded.PhotoLibrary, null, Modifier.size(18.dp))
    Spacer(Modifier.width(6.dp))
    Text("Elegir imagen")
}
