/*
 * Shows the receipt settings screen for a navigation route; the stored controller turns the
 * screen's return callback into a pop of the back stack, leaving earlier entries untouched.
 */
package com.dalsavel.prestamo.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dalsavel.prestamo.ui.screens.ConfigReciboScreen

internal class ConfigReciboDestination(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        ConfigReciboScreen(onVolver = { nav.popBackStack() })
    }
}
