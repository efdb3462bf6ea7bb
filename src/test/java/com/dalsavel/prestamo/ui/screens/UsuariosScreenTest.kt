/*
 * Robolectric UI tests for UsuariosScreen on a fresh PantallaDePrueba database with a session
 * opened in setup. One test takes a user through creation, editing and deactivation, and checks
 * both the text shown in the list and the row stored through usuarioDao. The other test places a
 * user in the database first and expects the form to refuse the same username. The screen is
 * composed once in antes, so every step acts on that same live screen.
 */
package com.dalsavel.prestamo.ui.screens

import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.dalsavel.prestamo.data.BaseDatos
import com.dalsavel.prestamo.ui.screens.PantallaDePrueba.esperar
import com.dalsavel.prestamo.ui.screens.PantallaDePrueba.esperarTexto
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UsuariosScreenTest {
    @get:Rule val compose = createComposeRule()
    private lateinit var db: BaseDatos

    @Before fun antes() {
        db = PantallaDePrueba.base()
        PantallaDePrueba.sesion(db)
        compose.setContent { UsuariosScreen(onVolver = {}) }
    }

    @After fun despues() = PantallaDePrueba.cerrar(db)

    /**
     * Reads the user list once and picks the first user whose name starts with "Pedro". It gives
     * null when none matches, so the assertions then fail on null instead of throwing.
     */
    private fun pedro() = runBlocking { db.usuarioDao().todos().first().firstOrNull { it.nombre.startsWith("Pedro") } }

    @Test fun creaEditaYDesactivaUnUsuario() {
        compose.onNodeWithText("Nuevo usuario", useUnmergedTree = true).performClick()
        compose.onNodeWithText("Nombre").performTextInput("Pedro")
        compose.onNodeWithText("Usuario").performTextInput("pedro")
        compose.onNodeWithText("Contraseña").performTextInput("secreta1")
        compose.onNodeWithText("Guardar").performClick()
        // No role was picked in the form, so Cobrador is the role that a new user gets by default.
        compose.esperarTexto("@pedro · Cobrador")

        compose.onNodeWithText("Editar").performClick()
        compose.onNodeWithText("Nombre").performTextReplacement("Pedro Pérez")
        compose.onNodeWithText("Admin").performClick()
        compose.onNodeWithText("Guardar").performClick()
        compose.esperarTexto("@pedro · Admin")
        // The list text checks only the username and role, so the edited name is checked in the
        // stored row.
        assertEquals("Pedro Pérez", pedro()?.nombre)

        // This relies on Pedro's switch being the first node that is both toggleable and enabled
        // on the screen.
        compose.onAllNodes(isToggleable() and isEnabled()).onFirst().performClick()
        compose.esperarTexto("Desactivado: no puede entrar")
        assertEquals(false, pedro()?.activo)
    }

    @Test fun unUsuarioRepetidoSeRechaza() {
        // Stores "pedro" before the form is filled, so the save meets a duplicate username even
        // though the display name differs.
        PantallaDePrueba.usuario(db, "pedro", "secreta1")
        compose.onNodeWithText("Nuevo usuario", useUnmergedTree = true).performClick()
        compose.onNodeWithText("Nombre").performTextInput("Otro Pedro")
        compose.onNodeWithText("Usuario").performTextInput("pedro")
        compose.onNodeWithText("Contraseña").performTextInput("secreta1")
        compose.onNodeWithText("Guardar").performClick()
        compose.esperarTexto("Ese usuario ya existe")
    }
}
