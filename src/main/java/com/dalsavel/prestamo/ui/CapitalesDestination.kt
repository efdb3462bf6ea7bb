/*
 * Renders the capital screen as a navigation destination: back pops the shared controller's stack,
 * and the report action pushes the "reporte_capital" route, which must be registered in the graph.
 */
package com.dalsavel.prestamo.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dalsavel.prestamo.ui.screens.CapitalesScreen

internal class CapitalesDestination(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        CapitalesScreen(onBack = { nav.popBackStack() }, onReporteCapital = { nav.navigate("reporte_capital") })
    }
}
