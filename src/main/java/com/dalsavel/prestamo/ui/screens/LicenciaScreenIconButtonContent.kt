/*
 * Renders a back button: an auto-mirrored back arrow labelled Volver whose click runs the onVolver
 * callback supplied by the caller.
 */
package com.dalsavel.prestamo.ui.screens

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class LicenciaScreenIconButtonContent (
    private val onVolver: () -> Unit,
) {

    @Composable
    operator fun LicenciaScreenIconButtonContent.invoke(){

        // Auto-mirroring flips the arrow in right-to-left layouts.
        IconButton(
            onClick = onVolver,
            content = { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Volver") },
        )
    }
}
