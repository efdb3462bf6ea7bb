/*
 * Binds a navigation destination to NuevoPrestamoScreen. Its back action pops the back stack,
 * which returns to whichever entry pushed it.
 */
package com.dalsavel.prestamo.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.dalsavel.prestamo.ui.screens.NuevoPrestamoScreen

@Composable fun AnimatedContentScope.NuevoPrestamoRoute(nav: NavHostController, it: NavBackStackEntry) =
    NuevoPrestamoScreen(onBack = { nav.popBackStack() })
