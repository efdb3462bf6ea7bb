/*
 * Opens ClienteFormScreen with a null client id, unlike the edit route, which reads its id from
 * the entry. Back pops the form.
 */
package com.dalsavel.prestamo.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.dalsavel.prestamo.ui.screens.ClienteFormScreen

@Composable fun AnimatedContentScope.ClienteFormNuevoRoute(nav: NavHostController, it: NavBackStackEntry) =
    ClienteFormScreen(clienteId = null, onBack = { nav.popBackStack() })
