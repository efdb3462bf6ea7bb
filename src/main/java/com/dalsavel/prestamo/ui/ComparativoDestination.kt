/*
 * Shows the comparison screen as a navigation destination, with its return callback popping the
 * held controller's back stack so the user goes back to the previous entry.
 */
package com.dalsavel.prestamo.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dalsavel.prestamo.ui.screens.ComparativoScreen

internal class ComparativoDestination(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        ComparativoScreen(onVolver = { nav.popBackStack() })
    }
}
