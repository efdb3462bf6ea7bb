/*
 * Renders the closing screen as a navigation destination; the invoke operator lets an instance be
 * called like a composable function, and its back action pops the controller's stack.
 */
package com.dalsavel.prestamo.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.dalsavel.prestamo.ui.screens.CierreScreen

internal class CierreDestination(private val nav: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        CierreScreen(onBack = { nav.popBackStack() })
    }
}
