/*
 * Returns a composable lambda drawing a back-arrow icon button that runs onVolver on tap, ready to
 * pass into a composable slot.
 */
package com.dalsavel.prestamo.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal fun volverButtonContent(onVolver: () -> Unit): @Composable () -> Unit = {
    IconButton(onClick = onVolver) {
        Icon(Icons.Filled.ArrowBack, contentDescription = "Volver")
    }
}
