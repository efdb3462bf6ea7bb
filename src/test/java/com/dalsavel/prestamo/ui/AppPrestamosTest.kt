/*
 * Drives the main app behind the login gate through its tabs, floating buttons, settings links,
 * client record and payment receipt. Before each test the statics are reset, an in-memory database
 * is installed through CobrosDePrueba, and a loan due today is seeded with the admin signed in.
 * The content shows PuertaAcceso while no session exists and AppPrestamos once one does. Each test
 * waits for text, taps by text and goes back through the activity's back dispatcher.
 */
package com.dalsavel.prestamo.ui

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.dalsavel.prestamo.data.BaseDatos
import com.dalsavel.prestamo.data.BaseDePrueba
import com.dalsavel.prestamo.data.Sesion
import com.dalsavel.prestamo.data.UltimoPago
import com.dalsavel.prestamo.ui.screens.PuertaAcceso
import com.dalsavel.prestamo.ui.theme.PrestamoTema
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** La app principal detrás de la puerta: pestañas, botones flotantes, enlaces de Ajustes, recibo. */
// A tall screen keeps today's list and the settings rows composed.
@Config(qualifiers = "w480dp-h2400dp")
@RunWith(RobolectricTestRunner::class)
class AppPrestamosTest {
    /**
     * An activity-backed rule, so atras can reach the activity's onBackPressedDispatcher.
     */
    @get:Rule val compose = createAndroidComposeRule<ComponentActivity>()
    private lateinit var db: BaseDatos

    /**
     * Forgets the statics left by earlier tests before the new database is installed and the loan
     * is seeded.
     */
    @Before fun abrir() = runBlocking {
        CobrosDePrueba.olvidarEstaticos()
        db = BaseDePrueba.abrir()
        CobrosDePrueba.instalar(db)
        CobrosDePrueba.prestamoQueVenceHoy(db) // admin en sesión; Juan Pérez debe hoy
        // The signed-in branch of PrestamoNavegacion, once the licence is active.
        compose.setContent { PrestamoTema { if (Sesion.actual == null) PuertaAcceso() else AppPrestamos() } }
    }

    // The database stays open: a screen coroutine may still read it after the test.
    @After fun cerrar() { UltimoPago.cerrar(); Sesion.cerrar(); CobrosDePrueba.instalar(null) }

    /**
     * Waits up to 20 s for any node, in the unmerged tree, whose text contains the given string,
     * then waits for idle.
     */
    private fun esperar(texto: String) {
        compose.waitUntil(20_000) { compose.onAllNodes(hasText(texto, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        compose.waitForIdle()
    }

    /**
     * Matches the text exactly and clicks the first match when several nodes carry it.
     */
    private fun tocar(texto: String) = compose.onAllNodes(hasText(texto), useUnmergedTree = true).onFirst().performClick()

    /**
     * Sends back through the activity dispatcher on the UI thread, as the system back button
     * would.
     */
    private fun atras() {
        compose.runOnUiThread { compose.activity.onBackPressedDispatcher.onBackPressed() }
        compose.waitForIdle()
    }

    @Test fun pestanasYBotonesFlotantes() {
        esperar("Juan Pérez")
        tocar("Nuevo crédito")
        esperar("Nuevo préstamo")
        atras()
        tocar("Reportes"); esperar("Reporte de capital")
        tocar("Ajustes"); esperar("Reglas de préstamos")
        tocar("Clientes"); esperar("Nuevo cliente")
        tocar("Nuevo cliente")
        esperar("Guardar")
    }

    /**
     * Each pair is a settings link and a text that its screen shows; back must return to Ajustes
     * before the next link is found.
     */
    @Test fun cadaEnlaceDeAjustesAbreSuPantallaYAtrasVuelve() {
        esperar("Juan Pérez")
        tocar("Ajustes")
        for ((enlace, pantalla) in listOf(
            "Usuarios" to "Nuevo usuario", "Cierre de turno" to "Cierre de caja",
            "Reglas de préstamos" to "Renovación", "Capitales" to "Aún no hay capitales",
            "Recibo e impresora" to "Configuración del recibo",
            "Calculadora de préstamos" to "Calculadora Rápida", "Auditoría" to "Auditoría",
            "Mi suscripción" to "Mi suscripción", "Verificar un recibo" to "Verificar recibo",
        )) {
            esperar(enlace); tocar(enlace); esperar(pantalla)
            atras()
        }
    }

    /**
     * Covers the client record, its credit history link and its edit button.
     */
    @Test fun fichaDelClienteYSusEnlaces() {
        esperar("Juan Pérez")
        tocar("Clientes"); esperar("Juan Pérez"); tocar("Juan Pérez")
        esperar("Ficha del cliente")
        esperar("Historial"); tocar("Historial"); esperar("Historial de crédito")
        atras(); esperar("Ficha del cliente")
        compose.onNodeWithContentDescription("Editar").performClick(); esperar("Guardar")
    }

    /**
     * Pays a cuota, checks that the receipt appears, then signs out back to the login screen.
     */
    @Test fun pagoAbreElReciboYCerrarSesionVuelveAlAcceso() {
        esperar("Ver"); tocar("Ver")
        esperar("Pagar"); tocar("Pagar")
        esperar("Cobrar"); tocar("Cobrar")
        esperar("RECIBO DE PAGO")
        tocar("Cerrar")
        // Closing the receipt clears UltimoPago.ids.
        compose.waitUntil(20_000) { UltimoPago.ids.value == null }
        tocar("Ajustes"); esperar("Cerrar sesión"); tocar("Cerrar sesión")
        compose.waitUntil(20_000) { Sesion.actual == null }
        assertNull(Sesion.actual)
        // The login form shows again once the session is gone.
        esperar("Usuario")
    }
}
