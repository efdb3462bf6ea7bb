/*
 * Renders the capital report screen as a navigation destination; its back callback pops the
 * controller's stack, which goes back to whatever entry pushed the report.
 */
package com.dalsavel.prestamo.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dalsavel.prestamo.ui.screens.ReporteCapitalScreen

internal class ReporteCapitalDestination(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        ReporteCapitalScreen(onBack = { nav.popBackStack() })
    }
}
