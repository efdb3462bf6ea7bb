/*
 * Shows a full-screen placeholder whose only content is the given title followed by ":
 * próximamente".
 */
package com.dalsavel.prestamo.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/** Pantalla provisional (aún sin implementar). */
@Composable
fun ProximamenteScreen(titulo: String) {
    // Filling all available space and centering keeps the message in the middle of whatever area
    // the caller provides.
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center
    ) {
        // Uses the theme's onBackground color at 60% opacity, so the text stays readable on the
        // background but looks secondary.
        Text(
            "$titulo: próximamente",
            color = MaterialTheme.colorScheme.onBackground.copy(alpha = 0.6f),
            style = MaterialTheme.typography.titleMedium
        )
    }
}
