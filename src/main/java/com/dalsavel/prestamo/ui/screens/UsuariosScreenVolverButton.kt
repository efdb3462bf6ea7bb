/*
 * Back-arrow icon button packaged as a composable lambda for a header slot; each click calls the
 * onVolver callback given at construction.
 */
package com.dalsavel.prestamo.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

/**
 * Botón "Volver" del header.
 */
class UsuariosScreenVolverButton(
    private val onVolver: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        IconButton(onClick = onVolver) {
            // The auto-mirrored arrow flips for right-to-left layouts, and the description gives
            // screen readers a label.
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver")
        }
    }
}
