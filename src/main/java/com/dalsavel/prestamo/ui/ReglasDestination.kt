/*
 * Displays the rules screen as a callable navigation destination, whose return action pops the
 * held controller's back stack and so goes back to the previous entry.
 */
package com.dalsavel.prestamo.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dalsavel.prestamo.ui.screens.ReglasScreen

internal class ReglasDestination(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        ReglasScreen(onVolver = { nav.popBackStack() })
    }
}
