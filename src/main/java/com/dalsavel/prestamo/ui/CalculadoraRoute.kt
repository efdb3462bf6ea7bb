/*
 * Binds a navigation destination to CalculadoraScreen and connects both of its exits to the back
 * stack.
 */
package com.dalsavel.prestamo.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.dalsavel.prestamo.ui.screens.CalculadoraScreen

/**
 * Volver pops this entry, while salir pushes "nuevo" on top, which leaves the calculator on the
 * stack beneath it.
 */
@Composable fun AnimatedContentScope.CalculadoraRoute(nav: NavHostController, it: NavBackStackEntry) =
    CalculadoraScreen(onVolver = { nav.popBackStack() }, onSalir = { nav.navigate("nuevo") })
