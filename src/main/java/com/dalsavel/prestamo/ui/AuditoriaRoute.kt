/*
 * Binds a navigation destination to AuditoriaScreen. Its back action pops the back stack, which
 * returns to whichever entry opened it.
 */
package com.dalsavel.prestamo.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.dalsavel.prestamo.ui.screens.AuditoriaScreen

@Composable fun AnimatedContentScope.AuditoriaRoute(nav: NavHostController, it: NavBackStackEntry) =
    AuditoriaScreen(onBack = { nav.popBackStack() })
