package com.dalsavel.prestamo.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.dalsavel.prestamo.ui.screens.ReportesScreen

/**
 * No back action here. Each string must match a registered destination; onCapital opens
 * "reporte_capital".
 */
@Composable fun AnimatedContentScope.ReportesRoute(nav: NavHostController, it: NavBackStackEntry) =
    ReportesScreen(
        onCuadre = { nav.navigate("comparativo") },
        onEstadisticas = { nav.navigate("rendimiento") },
        onCapital = { nav.navigate("reporte_capital") }
    )
