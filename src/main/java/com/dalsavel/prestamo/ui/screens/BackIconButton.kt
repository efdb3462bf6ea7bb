/*
 * Provides a back-arrow icon button whose content description is Volver; a click only invokes the
 * supplied onVolver callback.
 */
package com.dalsavel.prestamo.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
internal fun BackIconButton(onVolver: () -> Unit) {
    IconButton(onClick = onVolver) { Icon(Icons.Default.ArrowBack, "Volver") }
}
