package com.dalsavel.prestamo.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.dalsavel.prestamo.ui.screens.ClienteDetalleScreen

@Composable fun AnimatedContentScope.ClienteDetalleRoute(nav: NavHostController, e: NavBackStackEntry) {
    // Missing arguments fall back to id 0
    val cid = e.arguments?.getLong("id") ?: 0L
    // The edit and history actions reuse cid, so the id 0 fallback also reaches "cliente/0" and
    // "credito/0". A new loan opens the wizard.
    ClienteDetalleScreen(
        clienteId = cid,
        onBack = { nav.popBackStack() },
        onEditarCliente = { nav.navigate("cliente/$cid") },
        onNuevoCredito = { nav.navigate("nuevo") },
        onHistorial = { nav.navigate("credito/$cid") }
    )
}
