/*
 * Renders the receipt check screen as a navigation destination, where the return callback pops the
 * stored controller's back stack and so goes back to the previous entry.
 */
package com.dalsavel.prestamo.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dalsavel.prestamo.ui.screens.VerificarReciboScreen

internal class VerificarReciboDestination(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        VerificarReciboScreen(onVolver = { nav.popBackStack() })
    }
}
