/*
 * Displays the performance screen as a callable navigation destination; its back action pops the
 * controller's back stack, so the user goes back to the previous entry.
 */
package com.dalsavel.prestamo.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dalsavel.prestamo.ui.screens.RendimientoScreen

internal class RendimientoDestination(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        RendimientoScreen(onBack = { nav.popBackStack() })
    }
}
