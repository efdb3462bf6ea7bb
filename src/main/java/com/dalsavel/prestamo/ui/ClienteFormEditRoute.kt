/*
 * Opens ClienteFormScreen for the client id carried by the back stack entry.
 */
package com.dalsavel.prestamo.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.dalsavel.prestamo.ui.screens.ClienteFormScreen

@Composable fun AnimatedContentScope.ClienteFormEditRoute(nav: NavHostController, args: NavBackStackEntry) {
    // This is null only when the entry has no arguments, because Bundle.getLong returns 0 for a
    // missing "id" key.
    val cid = args.arguments?.getLong("id")
    ClienteFormScreen(clienteId = cid, onBack = { nav.popBackStack() })
}
