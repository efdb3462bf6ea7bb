/*
 * Builds the app shell: a Scaffold whose bottom bar and floating button depend on the current
 * route, around a NavHost that maps each route string to its screen. The one NavController created
 * here is passed to every screen callback and route helper, so all navigation goes through it. The
 * current back stack entry is read as state, and its route decides both whether the bar is hidden
 * and which floating button appears. After the Scaffold, a receipt sheet is drawn whenever the
 * latest-payment state is non-null, followed by the subscription notice.
 */
package com.dalsavel.prestamo.ui

import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.BarChart
import androidx.compose.material.icons.rounded.Home
import androidx.compose.material.icons.rounded.People
import androidx.compose.material.icons.rounded.PersonAdd
import androidx.compose.material.icons.rounded.Settings
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.dalsavel.prestamo.data.UltimoPago
import com.dalsavel.prestamo.ui.components.AvisoSuscripcion
import com.dalsavel.prestamo.ui.components.ReciboSheet
import com.dalsavel.prestamo.ui.screens.AjustesScreen
import com.dalsavel.prestamo.ui.screens.ClientesScreen
import com.dalsavel.prestamo.ui.screens.HistorialCreditoScreen
import com.dalsavel.prestamo.ui.screens.InicioScreen
import com.dalsavel.prestamo.ui.screens.LicenciaScreen
import com.dalsavel.prestamo.ui.screens.UsuariosScreen

// Destinos del menú inferior: (ruta, título, icono)
private val destinos = listOf(
    Destino("inicio", "Cobros", Icons.Rounded.Home),
    Destino("clientes", "Clientes", Icons.Rounded.People),
    Destino("reportes", "Reportes", Icons.Rounded.BarChart),
    Destino("ajustes", "Ajustes", Icons.Rounded.Settings)
)

/** Contenedor principal: barra inferior + Navigation Compose. */
@Composable
fun AppPrestamos() {
    // Remembered so the same controller survives recompositions; every navigation lambda below
    // uses it.
    val nav = rememberNavController()
    // Observed as state, so each navigation recomposes this function with the new route; it is
    // null until the NavHost has set its graph.
    val backStack by nav.currentBackStackEntryAsState()
    // This is the route pattern, not the filled path: opening client 7 gives "ficha/{id}", not
    // "ficha/7", which is why argument routes are checked with startsWith. A null route leaves
    // enTrabajo false, so the bar shows and no floating button appears.
    val ruta = backStack?.destination?.route

    // collectAsState without an initial value reads a StateFlow; while it holds null, no receipt
    // sheet is drawn.
    val ultimo by UltimoPago.ids.collectAsState()
    // En las pantallas de trabajo ocultamos la barra inferior.
    val enTrabajo = ruta == "nuevo" || ruta == "licencia" || ruta == "usuarios" ||
            ruta == "reglas" || ruta == "recibo" || ruta == "verificar" ||
            ruta == "cierre" || ruta == "comparativo" || ruta == "auditoria" ||
            ruta == "rendimiento" || ruta == "calculadora" || ruta == "capitales" ||
            ruta == "reporte_capital" ||
            ruta?.startsWith("credito/") == true || ruta?.startsWith("ficha/") == true || ruta?.startsWith("cliente/") == true
    Scaffold(
        bottomBar = {
            if (!enTrabajo) NavigationBar {
                // Bar items come only from destinos, so each tab route must match a composable
                // route declared in the NavHost.
                destinos.forEach { d ->
                    NavigationBarItem(
                        selected = ruta == d.ruta,
                        onClick = {
                            nav.navigate(d.ruta) {
                                // Clears everything above inicio while saving its state, so
                                // switching tabs never piles up entries: going inicio, clientes,
                                // reportes leaves only inicio then reportes on the stack.
                                popUpTo("inicio") { saveState = true }
                                // Tapping the tab already shown does not push a second copy of it.
                                launchSingleTop = true
                                // Returning to a tab brings back the state saved when it was
                                // popped by the line above.
                                restoreState = true
                            }
                        },
                        icon = { Icon(d.icono, contentDescription = d.titulo) },
                        label = { Text(d.titulo) }
                    )
                }
            }
        },
        floatingActionButton = {
            when (ruta) {
                "inicio" -> ExtendedFloatingActionButton(
                    text = { Text("Nuevo crédito") },
                    icon = { Icon(Icons.Rounded.Add, contentDescription = null) },
                    onClick = { nav.navigate("nuevo") }
                )
                "clientes" -> ExtendedFloatingActionButton(
                    text = { Text("Nuevo cliente") },
                    icon = { Icon(Icons.Rounded.PersonAdd, contentDescription = null) },
                    onClick = { nav.navigate("cliente/nuevo") }
                )
            }
        },
        containerColor = MaterialTheme.colorScheme.background
    ) { contentPadding ->
        NavHost(
            navController = nav,
            startDestination = "inicio",
            modifier = Modifier
                .padding(contentPadding)
                .consumeWindowInsets(contentPadding)
        ) {
            composable("inicio") { InicioScreen() }
            composable("clientes") { ClientesScreen(onAbrirCliente = { nav.navigate("ficha/$it") }) }
            // The Long id is parsed from the path here; the route helper receives the entry and
            // reads it from there.
            composable("ficha/{id}", listOf(navArgument("id") { type = NavType.LongType })) { ClienteDetalleRoute(nav, it) }
// The "cliente/" prefix check above hides the bar for both this new-client form and the edit form
// below.
composable("cliente/nuevo") { ClienteFormNuevoRoute(nav, it) }
            composable("cliente/{id}", listOf(navArgument("id") { type = NavType.LongType })) { ClienteFormEditRoute(nav, it) }
            composable("reportes") { ReportesRoute(nav, it) }
            composable("credito/{id}", listOf(navArgument("id") { type = NavType.LongType })) {
                // A missing id falls back to 0, so "credito/42" passes 42 while an absent argument
                // passes 0.
                HistorialCreditoScreen(it.arguments?.getLong("id") ?: 0L, onVolver = { nav.popBackStack() })
            }
            composable("ajustes") {
                // Each callback pushes a route that is listed in enTrabajo, so the bottom bar
                // disappears on all of them.
                AjustesScreen(
                    onUsuarios = { nav.navigate("usuarios") }, onReglas = { nav.navigate("reglas") },
                    onRecibo = { nav.navigate("recibo") }, onVerificar = { nav.navigate("verificar") },
                    onCierre = { nav.navigate("cierre") }, onAuditoria = { nav.navigate("auditoria") },
                    onLicencia = { nav.navigate("licencia") }, onCalculadora = { nav.navigate("calculadora") },
                    onCapitales = { nav.navigate("capitales") },
                )
            }
            // Going back pops the stack instead of navigating, returning to whichever screen
            // opened it.
            composable("licencia") { LicenciaScreen(onVolver = { nav.popBackStack() }) }
            composable("usuarios") { UsuariosScreen(onVolver = { nav.popBackStack() }) }
            // Each destination object is built with the controller and then invoked with the
            // composable's animated content scope and the back stack entry.
            composable("reglas") { ReglasDestination(nav)(this, it) }
            composable("recibo") { ConfigReciboDestination(nav)(this, it) }
            composable("verificar") { VerificarReciboDestination(nav)(this, it) }
            composable("cierre") { CierreDestination(nav)(this, it) }
            composable("comparativo") { ComparativoDestination(nav)(this, it) }
            composable("rendimiento") { RendimientoDestination(nav)(this, it) }
            composable("capitales") { CapitalesDestination(nav)(this, it) }
            composable("reporte_capital") { ReporteCapitalDestination(nav)(this, it) }
            composable("calculadora") { CalculadoraRoute(nav, it) }
            composable("auditoria") { AuditoriaRoute(nav, it) }
            composable("nuevo") { NuevoPrestamoRoute(nav, it) }
        }
    }
    // Recibo post-cobro (overlay global): aparece sobre cualquier pantalla.
    ultimo?.let { ReciboSheet(it) { UltimoPago.cerrar() } }
    // Placed after the Scaffold and the receipt overlay, so it is emitted last in this composable.
    AvisoSuscripcion()
}
